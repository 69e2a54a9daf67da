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
     * Shows the RevenueCat paywall dialog and, when requested, a confirmation dialog.
     */
    fun showPaywall(
        key: String?,
        defaultValue: String?,
        subscriptionManager: SubscriptionManager,
        revenueCat: RevenueCatManager,
        configRepository: ConfigRepository,
        dialogContent: (CustomerInfo, StoreTransaction) -> Unit,
        onSelected: (CustomerInfo) -> Unit,
        onClose: PaywallAction,
        composer: Composer?,
        changed: Int,
    ) {
        // Throws if no composer is given.
        composer as Composer
        composer.startRestartGroup(-91841291)
        composer.startReplaceableGroup(10706242)
        var remembered = composer.rememberedValue()
        val empty = Composer.Empty
        // Each remembered slot is filled once, on first composition. Visibility starts true,
        // confirmation false and the message empty. Later passes reuse the stored state.
        if (remembered === empty) {
            remembered = mutableStateOf(true)
            composer.updateRememberedValue(remembered)
        }
        val showVisible = remembered as MutableState<Boolean>
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(10706303)
        var rememberedConfirm = composer.rememberedValue()
        if (rememberedConfirm === empty) {
            rememberedConfirm = mutableStateOf(false)
            composer.updateRememberedValue(rememberedConfirm)
        }
        val showConfirm = rememberedConfirm as MutableState<Boolean>
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(10706362)
        var rememberedMessage = composer.rememberedValue()
        if (rememberedMessage === empty) {
            rememberedMessage = mutableStateOf("")
            composer.updateRememberedValue(rememberedMessage)
        }
        val confirmMessage = rememberedMessage as MutableState<String>
        composer.endReplaceableGroup()
        // Receives key plus the visibility, message and confirmation states it may update.
        (@Composable { LaunchedEffect(key) { ErrorMessageUpdater(key, subscriptionManager, showVisible, defaultValue, confirmMessage, showConfirm).run() } } as (Composer, Int) -> Unit)(composer, 0)
        composer.startReplaceableGroup(10708131)
        if (showVisible.value as Boolean) {
            val offeringKey = configRepository.currentConfig.value.subscription.paywallOffering
            configRepository.checkSubscriptionConfig()
            val offerings = revenueCat.offerings.value
            var builder = PaywallDialogOptions.Builder()
            builder = builder.setListener(PaywallListenerAdapter(dialogContent, showVisible, revenueCat, onSelected, onClose))
            builder = builder.setDismissRequest(onClose::close)
            // A specific offering is set only when the configured id is not "default", offerings
            // have loaded and contain that id. Otherwise the builder's own offering applies.
            if (offeringKey != "default" && offerings != null) {
                val offering = offerings.getOffering(offeringKey)
                if (offering != null) {
                    // If setOffering throws, the error is logged and the dialog still opens.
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
        if (showConfirm.value as Boolean) {
            val message = confirmMessage.value as String
            composer.startReplaceableGroup(10711026)
            // The dismiss action is rebuilt when the changed bits for onClose (mask 0x1c00000) or
            // composer.i(onClose) mark it as different. Otherwise the stored one is reused.
            val invalid = ((changed and 0x1c00000) xor 0xc00000) > 8388608 && composer.changedInstance(onClose) || (changed and 0xc00000) == 8388608
            remembered = composer.rememberedValue()
            if (invalid || remembered === empty) {
                remembered = { showConfirm.value = false; onClose() }
                composer.updateRememberedValue(remembered)
            }
            val dismissAction = remembered as () -> Unit
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(10711143)
            var rememberedReturn = composer.rememberedValue()
            // This depends only on the two states, so it is created once.
            if (rememberedReturn === empty) {
                rememberedReturn = { showConfirm.value = false; showVisible.value = true }
                composer.updateRememberedValue(rememberedReturn)
            }
            val confirmAction = rememberedReturn as () -> Unit
            composer.endReplaceableGroup()
            showConfirmDialog(message, dismissAction, confirmAction, composer, 384)
        }
        composer.endReplaceableGroup()
        if (!(showVisible.value as Boolean)) {
            showConfirm.value as Boolean
        }
        (@Composable { BackHandler(true) { showVisible.value = true; subscriptionManager.onPaywallCancelled() } } as (Composer, Int) -> Unit)(composer, 0)
        // Registers a lambda that reruns showPaywall with the same arguments when this scope
        // recomposes.
        val end = composer.endRestartGroup()
        if (end != null) {
            end.updateScope(PaywallLambda(key, defaultValue, subscriptionManager, revenueCat, configRepository, dialogContent, onSelected, onClose, changed))
        }
    }

    /**
     * Confirmation dialog.
     */
    fun showConfirmDialog(
        message: String,
        onDismiss: () -> Unit,
        onConfirm: () -> Unit,
        composer: Composer?,
        changed: Int,
    ) {
        (composer as Composer).startRestartGroup(2074036102)
        // For message, onDismiss and onConfirm in turn: if changed carries no bits for an
        // argument, it gets 4, 32 or 256 when the composer reports a change, and 2, 16 or 128
        // otherwise.
        val dirty = (if ((changed and 0xe) == 0) (if (composer.changed(message)) 4 else 2) or changed else changed) or
            (if ((changed and 0x70) == 0) (if (composer.changedInstance(onDismiss)) 32 else 16) else 0) or
            (if ((changed and 0x380) == 0) (if (composer.changedInstance(onConfirm)) 256 else 128) else 0)
        // 146 is 2|16|128, meaning all three arguments are unchanged. Only then, and if
        // the composer is skipping, the body is skipped.
        if ((dirty and 0x2db) != 146 || !composer.skipping) {
            (@Composable {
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
            composer.skipToGroupEnd()
        }
        val end = composer.endRestartGroup()
        if (end != null) {
            // Reruns showConfirmDialog with the same arguments on recomposition.
            end.updateScope { c, _ -> showConfirmDialog(message, onDismiss, onConfirm, c, updateChangedFlags(changed or 1)) }
        }
    }
}
