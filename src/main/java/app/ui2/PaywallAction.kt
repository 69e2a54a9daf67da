package app.ui2

import dorvaren.app.PaywallActivity

/**
 * Mode 0 reports paywall cancellation. Any other mode dismisses the success modal, then finishes
 * the activity.
 */
class PaywallAction(
    private val activity: PaywallActivity,
    private val mode: Int
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            // User cancelled the paywall
            0 -> activity.subscriptionManager.onPaywallCancelled()
            else -> {
                // User dismissed success modal - finish activity to return to app
                activity.subscriptionManager.dismissSuccessModal()
                activity.finish()
            }
        }
    }

    /** Close on the paywall: reports the cancellation and returns to the screen that opened it. */
    fun close() {
        activity.subscriptionManager.onPaywallCancelled()
        activity.finish()
    }
}
