package app.ui2

import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.ui.revenuecatui.PaywallListener

class PaywallListenerAdapter(
    private val onPurchase: (CustomerInfo, StoreTransaction) -> kotlin.Unit,
    private val purchasingState: MutableState<Boolean>,
    private val subscriptionHolder: RevenueCatManager,
    private val onRestore: (CustomerInfo) -> kotlin.Unit,
    private val onCancel: () -> kotlin.Unit,
) : PaywallListener {
    override fun onPurchaseCompleted(
        customerInfo: CustomerInfo,
        storeTransaction: StoreTransaction,
    ) {
        purchasingState.value = false
        onPurchase(customerInfo, storeTransaction)
    }

    override fun onRestoreCompleted(customerInfo: CustomerInfo) {
        // The purchasing flag is cleared on restore only when the tier is not FREE, but onRestore
        // runs in every case.
        if (subscriptionHolder.detectTier() != Plan.FREE) {
            purchasingState.value = false
        }
        onRestore(customerInfo)
    }

    /**
     * Cancelling leaves purchasingState unchanged.
     */
    override fun onPurchaseCancelled() {
        onCancel()
    }
}
