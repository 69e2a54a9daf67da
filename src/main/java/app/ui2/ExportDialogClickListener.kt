/*
 * Handles the export dialog's buttons according to mode. Every mode dismisses the dialog first.
 * Mode 1 then runs retryAction. Any mode other than 0, 1 or 2 then runs
 * backgroundExportCancelAction.
 */
package app.ui2

import android.content.DialogInterface

/** Dialog button handler: dismisses the dialog and, for some modes, runs a follow-up action. */
class ExportDialogClickListener(
    private val owner: ExportProgressDialog,
    private val mode: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> {
                owner.dismissDialog()
            }
            1 -> {
                owner.dismissDialog()
                // The safe call skips a null retryAction, so the click then only closes the
                // dialog.
                owner.retryAction?.invoke()
            }
            2 -> {
                owner.dismissDialog()
            }
            else -> {
                owner.dismissDialog()
                owner.backgroundExportCancelAction?.invoke()
            }
        }
    }
}
