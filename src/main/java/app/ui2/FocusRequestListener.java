/*
 * When focus is gained, posts a ViewRunnable to the view's queue; losing focus does nothing.
 */
package app.ui2;

import android.view.View;

import app.view.ViewRunnable;

public final class FocusRequestListener implements View.OnFocusChangeListener {
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            view.post(new ViewRunnable(view, 1));
        }
    }
}
