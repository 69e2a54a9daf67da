/*
 * Builds a paywall screen directly against the Compose Composer. showPaywall keeps three
 * remembered states in the composer's slot table: paywall visibility, error dialog visibility and
 * error message. It starts an effect that can update them from errorMessage, then shows the
 * RevenueCat PaywallDialog, the error AlertDialog, or both, depending on that state.
 * showErrorDialog gets retry and dismiss actions that change the same states. Each function opens
 * a restart group whose endRestartGroup registers a scope that reruns it with the same arguments,
 * and every start and end call must stay balanced and in the same order on each pass.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.ui2

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.updateChangedFlags
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.ui.revenuecatui.PaywallDialog
import com.revenuecat.purchases.ui.revenuecatui.PaywallDialogOptions

import dorvaren.app.config.ConfigRepository
import io.sentry.android.core.SentryLogcatAdapter

object PaywallUi {
    /**
     * Shows the RevenueCat paywall dialog and, when needed, an error dialog.
     */
    fun showPaywall(
        errorMessage: String?,
        errorCode: String?,
        subscriptionManager: SubscriptionManager,
        revenueCat: RevenueCatManager,
        configRepository: ConfigRepository,
        onPurchaseCompleted: (CustomerInfo, StoreTransaction) -> Unit,
        onRestoreCompleted: (CustomerInfo) -> Unit,
        onClose: PaywallAction,
        composer: Composer?,
        changed: Int,
    ) {
        // Throws if no composer is given.
        composer as Composer
        // Keys like this one identify a group in the slot table, and a changed key makes the
        // composer treat the group's stored state as new.
        composer.startRestartGroup(-91841291)
        composer.startReplaceableGroup(10706242)
        var remembered = composer.rememberedValue()
        val empty = Composer.Empty
        // Each remembered slot is filled once, on first composition. Visibility starts true,
        // dialog false and the message empty. Later passes reuse the stored state.
        if (remembered === empty) {
            remembered = mutableStateOf(true)
            composer.updateRememberedValue(remembered)
        }
        val paywallVisible = remembered as MutableState<Boolean>
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(10706303)
        var rememberedDialog = composer.rememberedValue()
        if (rememberedDialog === empty) {
            rememberedDialog = mutableStateOf(false)
            composer.updateRememberedValue(rememberedDialog)
        }
        val errorDialogVisible = rememberedDialog as MutableState<Boolean>
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(10706362)
        var rememberedMessage = composer.rememberedValue()
        if (rememberedMessage === empty) {
            rememberedMessage = mutableStateOf("")
            composer.updateRememberedValue(rememberedMessage)
        }
        val errorDialogMessage = rememberedMessage as MutableState<String>
        composer.endReplaceableGroup()
        // Receives errorMessage plus the visibility, message and dialog states it may update.
        (@Composable { LaunchedEffect(errorMessage) { ErrorMessageUpdater(errorMessage, subscriptionManager, paywallVisible, errorCode, errorDialogMessage, errorDialogVisible).run() } } as (Composer, Int) -> Unit)(composer, 0)
        composer.startReplaceableGroup(10708131)
        // Visibility starts true, so the paywall shows on first composition. Afterwards it can be
        // changed by the listener adapter and the updater, which both receive this state.
        if (paywallVisible.value) {
            val offeringId = configRepository.currentConfig.value.subscription.paywallOffering
            configRepository.checkSubscriptionConfig()
            val offerings = revenueCat.offerings.value
            var builder = PaywallDialogOptions.Builder()
            builder = builder.setListener(PaywallListenerAdapter(onPurchaseCompleted, paywallVisible, revenueCat, onRestoreCompleted, onClose))
            // Dismissing the dialog calls onClose.close and leaves paywallVisible unchanged.
            builder = builder.setDismissRequest(onClose::close)
            // An offering is set only when the configured id is not "default", offerings have
            // loaded and the id is found. Otherwise the builder is left without one.
            if (offeringId != "default" && offerings != null) {
                val offering = offerings.getOffering(offeringId)
                if (offering != null) {
                    // If setOffering fails, the failure is logged as a warning and the dialog is
                    // still shown with the builder as it is.
                    try {
                        builder.setOffering(offering)
                    } catch (e: Exception) {
                        SentryLogcatAdapter.w("PaywallActivity", "setOffering not available: ${e.message}")
                    }
                }
            }
            (@Composable { PaywallDialog(builder.build()) } as (Composer, Int) -> Unit)(composer, 0)
        }
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(10710922)
        // Dismiss hides the dialog and calls onClose, while retry hides it and shows the paywall
        // again.
        if (errorDialogVisible.value) {
            val message = errorDialogMessage.value
            composer.startReplaceableGroup(10711026)
            // The dismiss lambda is rebuilt when the bits for onClose in changed report it as
            // changed, or when they leave that open and changedInstance sees a new onClose.
            // Otherwise the stored lambda is reused.
            val invalid = ((changed and 0x1c00000) xor 0xc00000) > 8388608 && composer.changedInstance(onClose) || (changed and 0xc00000) == 8388608
            remembered = composer.rememberedValue()
            if (invalid || remembered === empty) {
                remembered = { errorDialogVisible.value = false; onClose() }
                composer.updateRememberedValue(remembered)
            }
            val dismissAction = remembered as () -> Unit
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(10711143)
            var rememberedRetry = composer.rememberedValue()
            // The retry lambda captures only the two state holders, which stay the same across
            // passes, so it is stored once and never rebuilt.
            if (rememberedRetry === empty) {
                rememberedRetry = { errorDialogVisible.value = false; paywallVisible.value = true }
                composer.updateRememberedValue(rememberedRetry)
            }
            val retryAction = rememberedRetry as () -> Unit
            composer.endReplaceableGroup()
            showErrorDialog(message, dismissAction, retryAction, composer, 384)
        }
        composer.endReplaceableGroup()
        if (!(paywallVisible.value as Boolean)) {
            errorDialogVisible.value as Boolean
        }
        (@Composable { BackHandler(true) { paywallVisible.value = true; subscriptionManager.onPaywallCancelled() } } as (Composer, Int) -> Unit)(composer, 0)
        // endRestartGroup returns null when nothing read in this group can trigger recomposition.
        // Otherwise the scope is told to rerun through PaywallLambda with the same arguments.
        val end = composer.endRestartGroup()
        if (end != null) {
            end.updateScope(PaywallLambda(errorMessage, errorCode, subscriptionManager, revenueCat, configRepository, onPurchaseCompleted, onRestoreCompleted, onClose, changed))
        }
    }

    /**
     * Error dialog.
     */
    fun showErrorDialog(
        message: String,
        onDismiss: () -> Unit,
        onConfirm: () -> Unit,
        composer: Composer?,
        changed: Int,
    ) {
        (composer as Composer).startRestartGroup(2074036102)
        // For each argument whose bits in changed are zero, the composer compares it with its last
        // value. 4, 32 or 256 marks the argument as changed, and 2, 16 or 128 marks it as the
        // same.
        val dirty = (if ((changed and 0xe) == 0) (if (composer.changed(message)) 4 else 2) or changed else changed) or
            (if ((changed and 0x70) == 0) (if (composer.changedInstance(onDismiss)) 32 else 16) else 0) or
            (if ((changed and 0x380) == 0) (if (composer.changedInstance(onConfirm)) 256 else 128) else 0)
        // 146 is 2|16|128, meaning all three arguments are unchanged. Only then, and if
        // the composer is skipping, the body is skipped.
        if ((dirty and 0x2db) != 146 || !composer.skipping) {
            (@Composable {
                // Confirm runs onConfirm, while the dismiss button and dismiss requests both run
                // onDismiss.
                AlertDialog(
                    onDismiss,
                    { TextButton(onConfirm) { SubscriptionDialogLambdas.tryAgainButton(this, currentComposer, 0) } },
                    dismissButton = { TextButton(onDismiss) { SubscriptionDialogLambdas.cancelButton(this, currentComposer, 0) } },
                    title = { SubscriptionDialogLambdas.title(currentComposer, 0) },
                    text = { Text(message) },
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                    textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } as (Composer, Int) -> Unit)(composer, 0)
        } else {
            // Skipping leaves the previously emitted dialog in place.
            composer.skipToGroupEnd()
        }
        val end = composer.endRestartGroup()
        if (end != null) {
            // Reruns showErrorDialog with the same arguments on recomposition.
            end.updateScope { c, _ -> showErrorDialog(message, onDismiss, onConfirm, c, updateChangedFlags(changed or 1)) }
        }
    }
}
