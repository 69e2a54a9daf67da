/*
 * Click handler for a language row: it checks the row's radio button in its group and stores the
 * row's String tag in the shared reference, or null when the tag is not a String. Both mode values
 * take the same path.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import kotlin.jvm.internal.Ref

class LanguageOptionClickListener(
    private val group: RadioGroup,
    private val button: RadioButton,
    private val selectedLanguage: Ref.ObjectRef<String?>,
    private val languageItemView: LinearLayout,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                group.check(button.id)
                selectedLanguage.element = languageItemView.tag as? String
            }
            else -> {
                group.check(button.id)
                selectedLanguage.element = languageItemView.tag as? String
            }
        }
    }
}
