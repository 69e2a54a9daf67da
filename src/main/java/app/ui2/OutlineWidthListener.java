/*
 * Applies an outline-width seek bar to the text style being edited in a TextStyleFragment. It then
 * refreshes the preview and recolors the outline color button found under rootView.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import dorvaren.app.R;
import dorvaren.app.TextStyle;

public final class OutlineWidthListener implements SeekBar.OnSeekBarChangeListener {
    public final TextStyleFragment editor;
    public final View rootView;

    public OutlineWidthListener(TextStyleFragment editor, View rootView) {
        this.editor = editor;
        this.rootView = rootView;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Skips the update while the fragment is setting its controls itself, or when the change
        // did not come from the user, so programmatic progress does not overwrite the style.
        if (this.editor.updatingUi || !fromUser) {
            return;
        }
        this.editor.hideKeyboard();
        // Progress is used directly as the width, so 6 gives 6.0f.
        float width = progress;
        this.editor.style = TextStyle.copy$default(this.editor.style, null, 0.0f, 0, 0, width, 0, 0.0f, 0.0f, 0.0f, false, 0, 0.0f, 0.0f, 0.0f, null, 8388575);
        TextStyleFragment.refreshStyle(this.editor);
        // The button lookup can return null; in that case only the style changes.
        Button btnOutlineColor = (Button) this.rootView.findViewById(R.id.btn_outline_color);
        if (btnOutlineColor != null) {
            // A width of 0 passes color 0 even when a stroke color is stored. A positive width
            // with stroke color 0 also passes 0.
            TextStyleFragment editor = this.editor;
            // Without an outline width the color button shows no color
            TextStyleFragment.styleColorButton(btnOutlineColor, (width > 0.0f && editor.style.getStrokeColor() != 0) ? editor.style.getStrokeColor() : 0, "Choose Outline Color");
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
