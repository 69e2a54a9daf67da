// Stand-in for RevenueCat's offerings and packages (com.revenuecat.purchases), which the registry
// does not serve.
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreProduct

enum class PackageType { WEEKLY, MONTHLY, ANNUAL }

class Package(val packageType: PackageType, val product: StoreProduct)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Offerings(val current: Offering?, val all: Map<String, Offering>) {
    fun getOffering(identifier: String): Offering? = all[identifier]
}
