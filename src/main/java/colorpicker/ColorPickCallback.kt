/*
 * Runs when an outline colour is picked. It swaps the stroke colour into the fragment's style,
 * tells the fragment the style changed, and restyles the outline button.
 */
package colorpicker

import android.view.View
import android.widget.Button
import app.ui2.TextStyleFragment
import dorvaren.app.R

/**
 * The outline colour picker's result: the style's stroke colour changes and is reported, and the
 * outline button shows it when the outline has a width (the panel's rule for that button).
 */
class ColorPickCallback(
    @Suppress("unused") private val kind: Int,
    private val fragment: TextStyleFragment,
    private val root: View,
) : (Int) -> Unit {
    override fun invoke(color: Int) {
        fragment.style = fragment.style.copy(strokeColor = color)
        TextStyleFragment.notifyStyleChanged(fragment)
        // With strokeWidthPercent 0 the colour is still saved, but the button shows 0, the same as
        // having no colour.
        val shown = if (fragment.style.strokeWidthPercent > 0f && color != 0) color else 0
        root.findViewById<Button>(R.id.outlineColorPickerButton)
            ?.let { TextStyleFragment.styleColorButton(it, shown, "Choose Outline Color") }
    }
}
