/*
 * Routes a dialog button click to one of the owner fragment's callbacks, chosen by button index,
 * and then dismisses the dialog.
 */
package app.ui2

import android.app.AlertDialog
import android.view.View

class DialogButtonClickListener(
    val owner: TextStyleFragment,
    val dialog: AlertDialog,
    val buttonIndex: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Index 0 passes owner.style to onPositionChanged and index 1 signals input done; both
        // clear styleChanged, and any other index only closes the dialog.
        when (buttonIndex) {
            0 -> {
                owner.onPositionChanged?.invoke(owner.style)
                owner.styleChanged = false
                dialog.dismiss()
            }
            1 -> {
                owner.onTextInputDone?.invoke()
                owner.styleChanged = false
                dialog.dismiss()
            }
            else -> {
                owner.onDialogClosed?.invoke()
                dialog.dismiss()
            }
        }
    }
}
