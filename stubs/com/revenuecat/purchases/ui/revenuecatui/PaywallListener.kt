// Stand-in for RevenueCat's paywall listener (com.revenuecat.purchases.ui.revenuecatui), which the
// registry does not serve. The stand-in paywall reports to it; errors default to doing nothing.
package com.revenuecat.purchases.ui.revenuecatui

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.models.StoreTransaction

/**
 * Has no onPurchaseStarted or onRestoreStarted callbacks, which RevenueCat's listener has.
 */
interface PaywallListener {
    fun onPurchaseCompleted(customerInfo: CustomerInfo, storeTransaction: StoreTransaction) {}
    fun onPurchaseError(error: PurchasesError) {}
    fun onPurchaseCancelled() {}
    fun onRestoreCompleted(customerInfo: CustomerInfo) {}
    fun onRestoreError(error: PurchasesError) {}
}

class PaywallDialogOptions private constructor(
    val listener: PaywallListener?,
    val offering: com.revenuecat.purchases.Offering?,
    val dismissRequest: (() -> Unit)?,
) {
    /**
     * Has no setters for RevenueCat's other options, such as fonts.
     */
    class Builder {
        private var listener: PaywallListener? = null
        private var offering: com.revenuecat.purchases.Offering? = null
        private var dismissRequest: (() -> Unit)? = null

        fun setListener(listener: PaywallListener?) = apply { this.listener = listener }

        fun setOffering(offering: com.revenuecat.purchases.Offering?) = apply { this.offering = offering }

        fun setDismissRequest(dismissRequest: () -> Unit) = apply { this.dismissRequest = dismissRequest }

        fun build() = PaywallDialogOptions(listener, offering, dismissRequest)
    }
}
