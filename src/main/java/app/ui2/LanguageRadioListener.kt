/*
 * Keeps the language code in the shared ref in step with the checked radio button, then asks
 * VideoEditorActivity.updateLanguageSelection to refresh the rows. LanguageDialogClickListener
 * later reads the same ref.
 */
package app.ui2

import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import dorvaren.app.VideoEditorActivity
import kotlin.jvm.internal.Ref

class LanguageRadioListener(
    private val allLanguageItems: ArrayList<Pair<LinearLayout, RadioButton>>,
    private val selectedLanguageCode: Ref.ObjectRef<String?>,
    private val mode: Int
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        // A linear search by view id. If no button matches, for example the -1 that a cleared
        // group reports, neither the ref nor the rows change.
        val item = allLanguageItems.find { (_, radioButton) -> radioButton.id == checkedId }
        if (item != null) {
            val (row, _) = item
            // The safe cast stores null for a row whose tag is missing or not a String; it does
            // not throw.
            selectedLanguageCode.element = row.tag as? String
            if (mode == 0) {
                VideoEditorActivity.updateLanguageSelection(allLanguageItems, checkedId)
            } else {
                VideoEditorActivity.updateLanguageSelection(allLanguageItems, checkedId)
            }
        }
    }
}
