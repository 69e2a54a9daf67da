// Stand-in for the store's catalogue as RevenueCat serves it (the offerings set up on its dashboard
// and the products on Google Play), which can't be had here. One offering, the one the app's config
// names (subscription.paywallOffering, "default"), with a package for each of the config's product
// ids (dorvaren.app.config.ProductIds' defaults). Titles and prices are placeholders.
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreProduct

internal val storeCatalogue = Offering(
    "default",
    listOf(
        Package(PackageType.WEEKLY, StoreProduct("1w_pro:proweekly", "Pro Weekly", "2.99")),
        Package(PackageType.MONTHLY, StoreProduct("1m_subscription:p4w", "Pro Monthly", "7.99")),
        Package(PackageType.ANNUAL, StoreProduct("1y_subscription:p1y", "Pro Yearly", "39.99")),
    ),
)
