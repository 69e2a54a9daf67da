/*
 * Handles one button of a templates dialog; kind picks the action. 0 passes the fragment's pending
 * style to onTemplateApplied when both are set, 1 calls onPreviewCancelled, and any other value
 * calls onClosed. Every branch then dismisses the dialog; a missing callback or style only skips
 * the call.
 */
package app.ui2

import android.view.View
import androidx.appcompat.app.AlertDialog

class DialogButtonListener(val owner: TemplatesFragment, val dialog: AlertDialog, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val style = owner.pendingStyle
                if (style != null) {
                    val callback = owner.onTemplateApplied
                    if (callback != null) {
                        callback.invoke(style)
                    }
                }
                dialog.dismiss()
            }
            1 -> {
                val callback = owner.onPreviewCancelled
                if (callback != null) {
                    callback.invoke()
                }
                dialog.dismiss()
            }
            else -> {
                val callback = owner.onClosed
                if (callback != null) {
                    callback.invoke()
                }
                dialog.dismiss()
            }
        }
    }
}
