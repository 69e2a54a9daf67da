/*
 * Reports the bound color to the callback on click, then dismisses the dialog held in the
 * reference, if set.
 */
package app.ui2

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

class ColorPickerClickListener(
    private val onColorSelected: (Int) -> Unit,
    private val color: Int,
    private val colorDialog: Ref.ObjectRef<AlertDialog?>
) : View.OnClickListener {
    override fun onClick(view: View) {
        onColorSelected(color)
        colorDialog.element?.dismiss()
    }
}
