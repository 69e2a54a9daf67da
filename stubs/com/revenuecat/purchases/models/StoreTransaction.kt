// Stand-in for RevenueCat's store transaction (com.revenuecat.purchases.models), which the registry
// does not serve. Only a test's own call can make one: the stand-in store completes no purchase.
package com.revenuecat.purchases.models

/**
 * Holds only product IDs and purchase time; RevenueCat's class also carries a purchase token.
 */
class StoreTransaction(val productIds: List<String>, val purchaseTime: Long)
