/*
 * Provides the callbacks for a subscription paywall dialog, chosen by kind. Kind 0 passes a
 * successful purchase to the subscription manager. Kind 1 draws the paywall content, and any other
 * kind draws kind 1 inside a MaterialTheme. Both composable kinds take a Composer and a change
 * mask, and skip to the group end when nothing needs redrawing. The paywall content collects four
 * of the owner's state flows, restarts an effect whenever the error message changes, and then
 * shows the paywall and the success modal.
 */
@file:Suppress("UNCHECKED_CAST")

package app.ui2

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import com.revenuecat.purchases.CustomerInfo
import kotlinx.coroutines.CoroutineScope

class PaywallContent(
    val owner: InjectedDialogFragment,
    val kind: Int
) : (Any?, Any?) -> Any {
    override fun invoke(first: Any?, second: Any?): Any {
        when (kind) {
            // The first argument must be a CustomerInfo; the second is ignored.
            0 -> owner.subscriptionManager.onPurchaseSuccess(first as CustomerInfo)
            1 -> {
                val composer = first as Composer
                val mask = (second as Number).toInt()
                // Content is built unless the masked bits equal 2 and the composer is skipping, in
                // which case it skips to the group end instead.
                if ((mask and 11) != 2 || !composer.skipping) {
                  (@Composable {
                    val errorMessageState = owner.revenueCatManager.errorMessageFlow.collectAsState()
                    val showSuccessModal = owner.subscriptionManager.showSuccessModal.collectAsState()
                    val successTier = owner.subscriptionManager.successTier.collectAsState()
                    val isRestore =
                        owner.subscriptionManager.isRestore.collectAsState()

                    val errMsg = errorMessageState.value
                    // Keyed on the current error message, so the effect is cancelled and
                    // relaunched each time a different message arrives.
                    LaunchedEffect(
                        errMsg,
                        RestoreStateContinuation(owner, errorMessageState, null) as suspend CoroutineScope.() -> Unit
                    )
                    showPaywall(
                        owner.revenueCatManager,
                        owner.configRepository,
                        PaywallContent(owner, 0),
                        { customerInfo: CustomerInfo -> owner.subscriptionManager.onRestoreSuccess(customerInfo) },
                        CallbackAction(owner, 0)
                    )
                    SuccessModal(
                        showSuccessModal.value,
                        successTier.value,
                        CallbackAction(owner, 1),
                        isRestore.value
                    )
                  } as (Composer, Int) -> Unit)(composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val composer = first as Composer
                val mask = (second as Number).toInt()
                // Same skip rule as kind 1: only a mask whose bits under 11 equal 2, together with
                // a skipping composer, avoids rebuilding.
                if ((mask and 11) != 2 || !composer.skipping) {
                    (@Composable {
                        MaterialTheme {
                            // Kind 1 is called with mask 0, and 0 and 11 is 0, not 2, so its
                            // content is always built here.
                            PaywallContent(owner, 1)(currentComposer, 0)
                        }
                    } as (Composer, Int) -> Unit)(composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        // Every kind returns Unit, so any value from onPurchaseSuccess is discarded.
        return Unit
    }
}
