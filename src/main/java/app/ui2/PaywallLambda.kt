package app.ui2

import app.callbacks.PaywallResultCallback
import dorvaren.app.config.ConfigRepository

/** Re-runs [PaywallUi.showPaywall] with the captured arguments when its scope recomposes. */
class PaywallLambda(
    private val key: String,
    private val defaultValue: String,
    private val subscriptionManager: SubscriptionManager,
    private val revenueCat: RevenueCatManager,
    private val configRepository: ConfigRepository,
    private val dialogContent: PaywallContentLambda,
    private val onSelected: PaywallResultCallback,
    private val onClose: PaywallAction,
    private val changedFlags: Int,
) : (V.n_2, Int) -> Unit {
    /**
     * The scope reruns with the captured changedFlags and bit 0 set, passed through V.d_2.a0. The
     * changed value received here is not passed on.
     */
    override fun invoke(
        composer: V.n_2,
        changed: Int,
    ) {
        PaywallUi.showPaywall(key, defaultValue, subscriptionManager, revenueCat, configRepository, dialogContent, onSelected, onClose, composer, V.d_2.a0(changedFlags or 1))
    }
}
