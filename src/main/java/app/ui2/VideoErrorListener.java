/*
 * Logs media player errors with their what and extra codes.
 */
package app.ui2;

import android.media.MediaPlayer;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        io.sentry.android.core.SentryLogcatAdapter.e("WelcomeActivity", "Video error: what=" + what + ", extra=" + extra);
        // Returning true marks the error handled, so the OnCompletionListener is not called.
        return true;
    }
}
