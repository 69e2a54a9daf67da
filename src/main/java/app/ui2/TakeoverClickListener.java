/*
 * Click listener that sends the activity to its next screen. Mode 0 and every other mode both call
 * openNextScreen(), so a click behaves the same whichever mode the instance was built with.
 */
package app.ui2;

import android.view.View;

import dorvaren.app.TakeoverActivity;

public final class TakeoverClickListener implements View.OnClickListener {
    public final int mode;
    public final TakeoverActivity activity;

    public TakeoverClickListener(TakeoverActivity takeoverActivity, int mode) {
        this.mode = mode;
        this.activity = takeoverActivity;
    }

    @Override
    public final void onClick(View view) {
        TakeoverActivity takeoverActivity = this.activity;
        switch (this.mode) {
            case 0:
                int i = TakeoverActivity.stable;
                takeoverActivity.openNextScreen();
                break;
            default:
                int i2 = TakeoverActivity.stable;
                takeoverActivity.openNextScreen();
                break;
        }
    }
}
