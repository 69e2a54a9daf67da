package app.ui2

import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.ui.revenuecatui.PaywallListener

class PaywallListenerAdapter(
    private val onPurchase: (CustomerInfo, StoreTransaction) -> Unit,
    private val paywallVisible: MutableState<Boolean>,
    private val revenueCat: RevenueCatManager,
    private val onRestore: (CustomerInfo) -> Unit,
    private val onCancel: () -> Unit,
) : PaywallListener {
    override fun onPurchaseCompleted(
        customerInfo: CustomerInfo,
        storeTransaction: StoreTransaction,
    ) {
        paywallVisible.value = false
        onPurchase(customerInfo, storeTransaction)
    }

    override fun onRestoreCompleted(customerInfo: CustomerInfo) {
        // The visibility flag is cleared on restore only when the tier is not FREE, but onRestore
        // runs in every case.
        if (revenueCat.detectTier() != Plan.FREE) {
            paywallVisible.value = false
        }
        onRestore(customerInfo)
    }

    /**
     * Cancelling leaves paywallVisible unchanged.
     */
    override fun onPurchaseCancelled() {
        onCancel()
    }
}
