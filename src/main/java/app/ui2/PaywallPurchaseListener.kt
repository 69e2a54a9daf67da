package app.ui2

import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.ui.revenuecatui.PaywallListener

class PaywallPurchaseListener(
    private val onPurchased: (CustomerInfo, StoreTransaction) -> Unit,
    private val purchasing: MutableState<Boolean>,
    private val tierProvider: RevenueCatManager,
    private val onRestored: (CustomerInfo) -> Unit,
    private val onCancelled: () -> Unit
) : PaywallListener {
    override fun onPurchaseCompleted(
        customerInfo: CustomerInfo,
        storeTransaction: StoreTransaction
    ) {
        // purchasing is cleared before onPurchased runs, so the callback already sees it false.
        purchasing.value = false
        onPurchased.invoke(customerInfo, storeTransaction)
    }

    override fun onRestoreCompleted(customerInfo: CustomerInfo) {
            // After a restore, purchasing is cleared only when a tier other than FREE is detected.
            if (tierProvider.detectTier() != Plan.FREE) {
                purchasing.value = false
            }
        onRestored.invoke(customerInfo)
    }

    override fun onPurchaseCancelled() {
        onCancelled.invoke() // Called when user cancels purchase
    }
}
