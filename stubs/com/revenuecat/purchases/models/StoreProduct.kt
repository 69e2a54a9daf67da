// Stand-in for RevenueCat's store product (com.revenuecat.purchases.models), which the registry
// does not serve.
package com.revenuecat.purchases.models

/**
 * Price is a plain string here; RevenueCat's StoreProduct gives a Price object.
 */
class StoreProduct(val id: String, val title: String, val price: String)
