// Stand-in for RevenueCat's customer info and entitlements (com.revenuecat.purchases), which the
// registry does not serve. An entitlement is active until its expiration date passes.
package com.revenuecat.purchases

import java.util.Date

class EntitlementInfo(
    val identifier: String,
    val productIdentifier: String,
    val expirationDate: Date?,
) {
    val isActive: Boolean get() = expirationDate == null || expirationDate.after(Date())
}

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo> get() = all.filterValues { it.isActive }
}

class CustomerInfo(
    val entitlements: EntitlementInfos,
    val activeSubscriptions: Set<String>,
    val originalAppUserId: String,
)
