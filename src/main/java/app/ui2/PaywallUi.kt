package app.ui2

import app.callbacks.PaywallResultCallback
import app.compose.RecomposeLambda
import app.text.TextContentLambda
import com.revenuecat.purchases.ui.revenuecatui.PaywallDialog
import com.revenuecat.purchases.ui.revenuecatui.PaywallDialogOptions

import dorvaren.app.config.ConfigRepository
import dorvaren.app.lambdas.DispatchLambda

object PaywallUi {
    /**
     * Shows the RevenueCat paywall dialog and, when requested, a confirmation dialog.
     */
    fun showPaywall(
        key: String,
        defaultValue: String,
        subscriptionManager: SubscriptionManager,
        revenueCat: RevenueCatManager,
        configRepository: ConfigRepository,
        dialogContent: PaywallContentLambda,
        onSelected: PaywallResultCallback,
        onClose: PaywallAction,
        composer: V.n_2?,
        changed: Int,
    ) {
        // Throws ClassCastException if the composer is not a V.r_2.
        composer as V.r_2
        composer.X(-91841291)
        composer.W(10706242)
        var remembered = composer.K()
        val empty = V.m_2.a
        // Each remembered slot is filled once, on first composition. Visibility starts true,
        // confirmation false and the message empty. Later passes reuse the stored state.
        if (remembered === empty) {
            remembered = V.d_2.Q(true, V.U_2.f)
            composer.f0(remembered)
        }
        val showVisible = remembered as V.a0_2
        composer.r(false)
        composer.W(10706303)
        var rememberedConfirm = composer.K()
        if (rememberedConfirm === empty) {
            rememberedConfirm = V.d_2.Q(false, V.U_2.f)
            composer.f0(rememberedConfirm)
        }
        val showConfirm = rememberedConfirm as V.a0_2
        composer.r(false)
        composer.W(10706362)
        var rememberedMessage = composer.K()
        if (rememberedMessage === empty) {
            rememberedMessage = V.d_2.Q("", V.U_2.f)
            composer.f0(rememberedMessage)
        }
        val confirmMessage = rememberedMessage as V.a0_2
        composer.r(false)
        // Receives key plus the visibility, message and confirmation states it may update.
        V.d_2.f(PaywallStartEffect(key, subscriptionManager, showVisible, defaultValue, confirmMessage, showConfirm, null), composer, key)
        composer.W(10708131)
        if (showVisible.value as Boolean) {
            val offeringKey = configRepository.getPaywallOfferingId()
            configRepository.getPaywallConfig()
            val offerings = revenueCat.offerings.value
            var builder = PaywallDialogOptions.Builder()
            builder = builder.setListener(PaywallListenerAdapter(dialogContent, showVisible, revenueCat, onSelected, onClose))
            // A specific offering is set only when the configured id is not "default", offerings
            // have loaded and contain that id. Otherwise the builder's own offering applies.
            if (offeringKey != "default" && offerings != null) {
                val offering = offerings.getOffering(offeringKey)
                if (offering != null) {
                    // If setOffering throws, the error is logged and the dialog still opens.
                    try {
                        builder.setOffering(offering)
                    } catch (e: Exception) {
                        io.sentry.android.core.E_2.r("PaywallActivity", "setOffering not available: ${e.message}")
                    }
                }
            }
            PaywallDialog(builder.build(), composer, 0)
        }
        composer.r(false)
        composer.W(10710922)
        if (showConfirm.value as Boolean) {
            val message = confirmMessage.value as String
            composer.W(10711026)
            // The dismiss action is rebuilt when the changed bits for onClose (mask 0x1c00000) or
            // composer.i(onClose) mark it as different. Otherwise the stored one is reused.
            val invalid = ((changed and 0x1c00000) xor 0xc00000) > 8388608 && composer.i(onClose) || (changed and 0xc00000) == 8388608
            remembered = composer.K()
            if (invalid || remembered === empty) {
                remembered = DispatchLambda(20, onClose, showConfirm)
                composer.f0(remembered)
            }
            val dismissAction = remembered as () -> Unit
            composer.r(false)
            composer.W(10711143)
            var rememberedReturn = composer.K()
            // This depends only on the two states, so it is created once.
            if (rememberedReturn === empty) {
                rememberedReturn = DispatchLambda(21, showConfirm, showVisible)
                composer.f0(rememberedReturn)
            }
            val confirmAction = rememberedReturn as () -> Unit
            composer.r(false)
            showConfirmDialog(message, dismissAction, confirmAction, composer, 384)
        }
        composer.r(false)
        if (!(showVisible.value as Boolean)) {
            showConfirm.value as Boolean
        }
        F2.z_2.F(true, DispatchLambda(22, subscriptionManager, showVisible), composer, 6, 0)
        // Registers a lambda that reruns showPaywall with the same arguments when this scope
        // recomposes.
        val end = composer.t()
        if (end != null) {
            end.d = PaywallLambda(key, defaultValue, subscriptionManager, revenueCat, configRepository, dialogContent, onSelected, onClose, changed)
        }
    }

    /**
     * Confirmation dialog.
     */
    fun showConfirmDialog(
        message: String,
        onDismiss: () -> Unit,
        onConfirm: () -> Unit,
        composer: V.n_2?,
        changed: Int,
    ) {
        (composer as V.r_2).X(2074036102)
        // For message, onDismiss and onConfirm in turn: if changed carries no bits for an
        // argument, it gets 4, 32 or 256 when the composer reports a change, and 2, 16 or 128
        // otherwise.
        val dirty = (if ((changed and 0xe) == 0) (if (composer.g(message)) 4 else 2) or changed else changed) or
            (if ((changed and 0x70) == 0) (if (composer.i(onDismiss)) 32 else 16) else 0) or
            (if ((changed and 0x380) == 0) (if (composer.i(onConfirm)) 256 else 128) else 0)
        // 146 is 2|16|128, meaning all three arguments are unchanged. Only then, and if
        // composer.A() allows it, the body is skipped.
        if ((dirty and 0x2db) != 146 || !composer.A()) {
            val containerColor = (composer.l(R.S_2.a) as R.P).p
            val titleColor = (composer.l(R.S_2.a) as R.P).q
            val textColor = (composer.l(R.S_2.a) as R.P).s
            R.o0_2.a(
                onDismiss,
                d0.c_2.b(1658666046, composer, DialogButtonLambda(onConfirm, 0)),
                null,
                d0.c_2.b(-314499332, composer, DialogButtonLambda(onDismiss, 1)),
                null,
                PaywallSingletons.confirmTitle,
                d0.c_2.b(1020719897, composer, TextContentLambda(message, 11)),
                null,
                containerColor,
                0L,
                titleColor,
                textColor,
                0.0f,
                null,
                composer,
                (0x1b0c30 or ((dirty shr 3) and 0xe)),
                0,
                12948,
            )
        } else {
            composer.P()
        }
        val end = composer.t()
        if (end != null) {
            // Reruns showConfirmDialog with the same arguments on recomposition.
            end.d = RecomposeLambda(changed, 9, message, onDismiss, onConfirm)
        }
    }
}
