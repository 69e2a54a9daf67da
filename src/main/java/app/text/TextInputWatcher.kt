/*
 * Links an EditText to the style panel and acts only after each edit: it copies the field's text
 * into the owner's style, then tells the owner that the style changed.
 */
package app.text

import android.text.Editable
import android.text.TextWatcher
import app.ui2.TextStyleFragment

/**
 * The style panel's text field: what the user types becomes the style's text and is reported as a
 * style change; text the panel sets itself (while updatingUi) is not written back.
 */
class TextInputWatcher(private val owner: TextStyleFragment, @Suppress("unused") private val kind: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (owner.updatingUi) return
        // A null Editable counts as empty text.
        val text = s?.toString() ?: ""
        // When the text is unchanged, no new style is made and no change is reported.
        if (text == owner.style.text) return
        owner.style = owner.style.copy(text = text)
        // The style is replaced before the notice, so anything it reaches reads the new text.
        TextStyleFragment.notifyStyleChanged(owner)
    }
}
