/*
 * Each promo button gets its own listener whose action code is fixed when it is built and chosen
 * when it is clicked.
 */
package app.ui2

import android.view.View

/**
 * Every action dismisses first. Action 1 then runs secondaryAction, and any value other than 0 or
 * 1 runs primaryAction.
 */
class PromoDialogClickListener(private val dialog: PromoDialog, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                dialog.dismiss()
            }
            1 -> {
                dialog.dismiss()
                dialog.secondaryAction()
            }
            else -> {
                // The dialog is dismissed before the action runs, so the action starts with the
                // dialog already closed.
                dialog.dismiss()
                dialog.primaryAction()
            }
        }
    }
}
