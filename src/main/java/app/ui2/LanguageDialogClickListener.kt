/*
 * A click handler for a language dialog: it passes the code that is held in the shared ref at
 * click time to the callback, then dismisses the dialog.
 */
package app.ui2

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

class LanguageDialogClickListener(
    private val onLanguageSelected: (String?) -> Unit,
    private val selectedLanguageCode: Ref.ObjectRef<String?>,
    private val dialog: Dialog,
    private val mode: Int
) : View.OnClickListener {
    /**
     * The element is read at click time, so it holds whatever LanguageRadioListener last wrote, or
     * null if no row was matched or a row's tag was not a String.
     */
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                onLanguageSelected(selectedLanguageCode.element)
                dialog.dismiss()
            }

            else -> {
                onLanguageSelected(selectedLanguageCode.element)
                dialog.dismiss()
            }
        }
    }
}
