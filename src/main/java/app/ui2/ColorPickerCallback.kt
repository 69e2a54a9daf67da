/*
 * Applies a picked color to the style held by TextStyleFragment, with variant choosing the target:
 * 0 is the background, 1 is the shadow and any other value is the text color. Each branch replaces
 * the style with an edited copy, tells listeners, then restyles the matching button.
 */
package app.ui2

import android.widget.Button
import dorvaren.app.R

/**
 * Color picker results for TextStyleFragment: background, shadow or text color
 */
class ColorPickerCallback(
    val styleEditor: TextStyleFragment,
    val variant: Int,
) : (Int) -> Unit {
    override fun invoke(color: Int) {
        when (variant) {

            // Picking a background color also sets hasBackground, so the color shows without a
            // separate toggle.
            0 -> {
                this.styleEditor.style = this.styleEditor.style.copy(
                    hasBackground = true,
                    backgroundColor = color
                )
                // Listeners are called after the assignment, so they receive the copy that was
                // just stored.
                this.styleEditor.onStyleChanged?.invoke(this.styleEditor.style)

                // The view is null when the fragment has no view, and then the button restyle is
                // skipped.
                this.styleEditor.view?.findViewById<Button>(R.id.btnBackgroundColor)
                    ?.let {
                        TextStyleFragment.styleColorButton(
                            it, color, "Choose Background Color"
                        )
                    }
                // The background panel is refreshed only after the new style is in place.
                this.styleEditor.updateBackgroundPanel()
            }

            1 -> {
                this.styleEditor.style = this.styleEditor.style.copy(
                    shadowColor = color
                )
                this.styleEditor.onStyleChanged?.invoke(this.styleEditor.style)

                this.styleEditor.view?.findViewById<Button>(R.id.btnShadowColor)
                    ?.let {
                        TextStyleFragment.styleColorButton(
                            it, color, "Choose Shadow Color"
                        )
                    }
            }

            else -> {
                this.styleEditor.style = this.styleEditor.style.copy(color = color)
                // The text branch goes through notifyStyleChanged rather than invoking
                // onStyleChanged directly.
                this.styleEditor.notifyStyleChanged()
                this.styleEditor.view?.findViewById<Button>(R.id.btnTextColor)
                    ?.let {
                        TextStyleFragment.styleColorButton(
                            it, color, "Choose Text Color"
                        )
                    }
            }
        }
    }

}
