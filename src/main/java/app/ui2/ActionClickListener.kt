package app.ui2

import android.view.View

/**
 * Button handler for the export progress dialog. Mode 0 runs
 * `backgroundExportContinueAction` and then dismisses the dialog; any other mode only dismisses.
 */
class ActionClickListener(
    private val owner: ExportProgressDialog,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // The continue action runs before dismissal. A null action is skipped, and the
                // dialog still closes.
                owner.backgroundExportContinueAction?.invoke()
                owner.dismissDialog()
            }
            else -> {
                owner.dismissDialog()
            }
        }
    }
}
