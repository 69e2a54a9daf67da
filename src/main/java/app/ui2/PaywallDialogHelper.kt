/*
 * Shows the in-app RevenueCat paywall dialog from Compose, with a remembered flag that keeps it
 * composed until back is pressed. While the flag is set, each composition reads the configured
 * offering id and the loaded offerings and builds the dialog options. If a specific offering is
 * requested and found, the dialog uses it; otherwise it falls back to the default. Purchases,
 * restores and cancellations reach the caller through the purchase listener, and the close button
 * dismisses the owning fragment.
 */
package app.ui2

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.revenuecat.purchases.ui.revenuecatui.PaywallDialog
import com.revenuecat.purchases.ui.revenuecatui.PaywallDialogOptions
import io.sentry.android.core.SentryLogcatAdapter
import com.revenuecat.purchases.CustomerInfo
import dorvaren.app.config.ConfigRepository

@Composable
fun showPaywall(
    revenueCat: RevenueCatManager,
    repository: ConfigRepository,
    content: PaywallContent,
    onRestored: (CustomerInfo) -> Unit,
    onCancelled: () -> Unit
) {
    // Because it is remembered, the flag survives recomposition. It is also passed to the purchase
    // listener as dialogVisible.
    val showState = remember { mutableStateOf(true) }

    if (showState.value) {
        val requestedOfferingId = repository.currentConfig.value.subscription.paywallOffering
        // This runs on every composition while the dialog is shown, not just once.
        repository.checkSubscriptionConfig()
        val offerings = revenueCat.offerings.value

        val optionsBuilder = PaywallDialogOptions.Builder()
            // Close reports the cancellation and dismisses the fragment
            .setDismissRequest { onCancelled(); content.owner.dismissAllowingStateLoss() }
            .setListener(
                PaywallPurchaseListener(
                    onPurchased = { customerInfo, transaction -> content(customerInfo, transaction) },
                    dialogVisible = showState,
                    revenueCat = revenueCat,
                    onRestored = onRestored,
                    onCancelled = onCancelled
                )
            )

        Log.d("PaywallDialogFragment", buildString {
            append("\uD83C\uDFAF Paywall config - offering: '")
            append(requestedOfferingId)
            append("', offerings available: ")
            append(offerings != null)
        })

        // With paywallOffering "default", or with offerings not yet loaded (null), the else branch
        // leaves the builder without an offering. With "promo" and offerings loaded, "promo" is
        // looked up by id.
        if (requestedOfferingId != "default" && offerings != null) {
            Log.d("PaywallDialogFragment", "\uD83D\uDD0D Looking for specific offering: '$requestedOfferingId'")
            Log.d("PaywallDialogFragment", "\uD83D\uDCE6 Available offerings: ${offerings.all.keys}")

            val specificOffering = offerings.getOffering(requestedOfferingId)

            if (specificOffering != null) {
                Log.d("PaywallDialogFragment", "\u2705 Found specific offering: '$requestedOfferingId', setting it")
                try {
                    optionsBuilder.setOffering(specificOffering)
                    Log.d("PaywallDialogFragment", "\u2705 Successfully set specific offering: '$requestedOfferingId'")
                } catch (e: Exception) {
                    SentryLogcatAdapter.w("PaywallDialogFragment", "\u274C setOffering not available: ${e.message}")
                }
            } else {
                // No offering is set here, so the dialog shows the default just as in the else
                // branch.
                SentryLogcatAdapter.w("PaywallDialogFragment", "\u26A0\uFE0F Specific offering '$requestedOfferingId' not found, using default")
                SentryLogcatAdapter.w("PaywallDialogFragment", "\uD83D\uDCA1 Available offerings are: ${offerings.all.keys}")
            }
        } else {
            Log.d("PaywallDialogFragment", "\u2139\uFE0F Using default offering (paywallOffering='$requestedOfferingId')")
        }

        PaywallDialog(
            optionsBuilder.build()
        )
    }

    // Back only clears the flag, which removes the dialog on the next composition. Unlike the
    // dismiss request, it neither calls onCancelled nor dismisses the owner.
    BackHandler(enabled = true) { showState.value = false }
}
