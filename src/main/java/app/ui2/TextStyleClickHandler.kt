/*
 * Routes clicks from the text style editor's controls to actions on the owning fragment, chosen by
 * a kind number fixed at construction. Kinds 0 and 2 and the default open the color picker for
 * text, background or shadow color. Each picker gets a ColorPickerCallback whose own number
 * selects where the chosen color goes. Kind 1 asks how to apply a changed style, kind 3 sets the
 * shadow color to black and publishes the style, and kind 4 forwards to the outline callback.
 */
package app.ui2

import android.app.AlertDialog
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import dorvaren.app.R

class TextStyleClickHandler(
    private val owner: TextStyleFragment,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                owner.hideKeyboard()
                owner.showColorPicker(
                    title = "Choose Text Color",
                    currentColor = owner.style.color,
                    onColorSelected = ColorPickerCallback(owner, 2)
                )
            }
            // When the style has changed, this asks how to apply it through a custom dialog;
            // otherwise it only invokes onDialogClosed if that is set, so an unchanged style
            // closes without a prompt.
            1 -> {
                if (owner.styleChanged) {
                    val context = owner.requireContext()
                    val dialog = AlertDialog.Builder(context).create()
                    val dialogView = LayoutInflater.from(context)
                        .inflate(R.layout.dialog_apply_choice, null)
                    dialog.setView(dialogView)
                    // The TabLayout is read only to choose the dialog's wording: tab index 3
                    // switches the title and message to position wording, and with no view or tab
                    // layout the index falls back to 0, which gives the text style wording.
                    val tabLayout = owner.view?.findViewById<TabLayout>(R.id.tabLayout)
                    val currentTabIndex = tabLayout?.selectedTabPosition ?: 0
                    val isPositionTab = currentTabIndex == 3
                    val dialogTitle = if (isPositionTab) "Apply Position" else "Apply Text Style"
                    val dialogMessage = if (isPositionTab)
                        "How would you like to apply this position?"
                    else
                        "How would you like to apply this text style?"
                    val titleView = dialogView.findViewById<TextView>(R.id.dialogTitle)
                    titleView?.text = dialogTitle
                    val messageView = dialogView.findViewById<TextView>(R.id.dialogMessage)
                    messageView?.text = dialogMessage
                    val applyToAllBtn = dialogView.findViewById<MaterialButton>(R.id.applyToAllButton)
                    val applyOnceBtn = dialogView.findViewById<MaterialButton>(R.id.applyOnceButton)
                    val cancelBtn = dialogView.findViewById<MaterialButton>(R.id.cancelButton)
                    applyToAllBtn.text = "Apply to All"
                    applyOnceBtn.text = "Apply Once"
                    // The third argument tells DialogButtonClickListener which button was pressed
                    // (0 apply to all, 1 apply once, 2 cancel), and each listener also receives
                    // the dialog.
                    applyToAllBtn.setOnClickListener(DialogButtonClickListener(owner, dialog, 0))
                    applyOnceBtn.setOnClickListener(DialogButtonClickListener(owner, dialog, 1))
                    cancelBtn.setOnClickListener(DialogButtonClickListener(owner, dialog, 2))
                    dialog.show()
                } else {
                    val callback = owner.onDialogClosed
                    if (callback != null) {
                        callback()
                    }
                }
            }
            2 -> {
                owner.hideKeyboard()
                owner.showColorPicker(
                    title = "Choose Background Color",
                    currentColor = owner.style.backgroundColor,
                    onColorSelected = ColorPickerCallback(owner, 0)
                )
            }
            3 -> {
                owner.hideKeyboard()
                // Only shadowColor changes; the new style is stored on the owner before
                // onStyleChanged fires and before the background panel is refreshed.
                val defaultStyle = owner.style.copy(shadowColor = Color.BLACK)
                owner.style = defaultStyle
                val defaultCallback = owner.onStyleChanged
                if (defaultCallback != null) {
                    defaultCallback(defaultStyle)
                }
                owner.updateBackgroundPanel()
            }
            4 -> {
                owner.hideKeyboard()
                val outlineCallback = owner.onOutlineChanged
                if (outlineCallback != null) {
                    outlineCallback()
                }
            }
            else -> {
                owner.hideKeyboard()
                owner.showColorPicker(
                    title = "Choose Shadow Color",
                    currentColor = owner.style.shadowColor,
                    onColorSelected = ColorPickerCallback(owner, 1)
                )
            }
        }
    }
}
