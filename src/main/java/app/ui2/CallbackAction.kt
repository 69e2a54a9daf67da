package app.ui2

/**
 * Mode 0 confirms without dismissing. Any other mode cancels and then dismisses the dialog.
 */
internal class CallbackAction(private val owner: InjectedDialogFragment, private val mode: Int) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> { owner.subscriptionManager.onPaywallCancelled() }
            else -> {
                val fragment = owner
                fragment.subscriptionManager.dismissSuccessModal()
                fragment.dismissAllowingStateLoss()
            }
        }
    }
}
