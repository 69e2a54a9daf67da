package app.ui2

import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.ui.revenuecatui.PaywallListener

class PaywallPurchaseListener(
    private val onPurchased: (CustomerInfo, StoreTransaction) -> Unit,
    private val dialogVisible: MutableState<Boolean>,
    private val revenueCat: RevenueCatManager,
    private val onRestored: (CustomerInfo) -> Unit,
    private val onCancelled: () -> Unit
) : PaywallListener {
    override fun onPurchaseCompleted(
        customerInfo: CustomerInfo,
        storeTransaction: StoreTransaction
    ) {
        // dialogVisible is cleared before onPurchased runs, so the callback already sees it false.
        dialogVisible.value = false
        onPurchased.invoke(customerInfo, storeTransaction)
    }

    override fun onRestoreCompleted(customerInfo: CustomerInfo) {
            // After a restore, dialogVisible is cleared only when a tier other than FREE is detected.
            if (revenueCat.detectTier() != Plan.FREE) {
                dialogVisible.value = false
            }
        onRestored.invoke(customerInfo)
    }

    override fun onPurchaseCancelled() {
        onCancelled.invoke() // Called when user cancels purchase
    }
}
