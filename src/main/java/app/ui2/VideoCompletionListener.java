/*
 * Media player completion callback that only writes a debug log line under the WelcomeActivity
 * tag.
 */
package app.ui2;

import android.media.MediaPlayer;
import android.util.Log;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("WelcomeActivity", "Video completed");
    }
}
