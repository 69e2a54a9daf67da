/*
 * Builds the paywall activity's Compose content inside MaterialTheme. The RevenueCat manager's
 * error flows and the subscription manager's success-modal flows are collected as state, so any
 * new value redraws the screen. Purchase results go to the subscription manager, and cancel and
 * modal dismissal run through PaywallAction modes 0 and 1.
 */
package app.ui2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.material3.MaterialTheme
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.models.StoreTransaction
import dorvaren.app.PaywallActivity

/**
 * Compose content of the paywall: the paywall screen and the purchase success modal.
 */
fun paywallContent(activity: PaywallActivity): @Composable () -> Unit = {
    MaterialTheme {
        val errorMessage = activity.revenueCatManager.errorMessageFlow.collectAsState()
        val errorCode = activity.revenueCatManager.errorCodeFlow.collectAsState()
        val showSuccessModal = activity.subscriptionManager.showSuccessModal.collectAsState()
        val successTier = activity.subscriptionManager.successTier.collectAsState()
        val isRestorePurchases = activity.subscriptionManager.isRestore.collectAsState()

        PaywallUi.showPaywall(
            errorMessage.value,
            errorCode.value,
            activity.subscriptionManager,
            activity.revenueCatManager,
            activity.configRepository,
            { customerInfo: CustomerInfo, _: StoreTransaction ->
                // Hand the updated customer info to the subscription manager
                activity.subscriptionManager.onPurchaseSuccess(customerInfo)
            },
            { activity.onBackPressed() },
            PaywallAction(activity, 0),
            currentComposer,
            0
        )
        // Dismissing runs mode 1, which clears the modal and finishes the activity to return to
        // the app.
        SuccessModal(
            showSuccessModal.value,
            successTier.value,
            PaywallAction(activity, 1),
            isRestorePurchases.value
        )
    }
}
