package app.ui2;

import android.media.MediaPlayer;

import dorvaren.app.WelcomeActivity;

/**
 * Logs playback errors for the welcome video.
 */
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        int classInit = WelcomeActivity.$r8$clinit;
        io.sentry.android.core.E_2.d("WelcomeActivity", "Video error: what=" + what + ", extra=" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
