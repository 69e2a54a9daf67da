package app.ui2

/**
 * Mode 0 cancels without dismissing. Any other mode dismisses the modal and the dialog.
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
