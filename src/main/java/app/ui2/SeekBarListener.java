/*
 * Translates seek bar movement into edits. Cases 0 to 8 build a new TextStyle from the fragment's
 * current one with a single value changed, then call refreshStyle; cases 4 and 5 also build a
 * fresh PointF for the position. The default case turns progress into a playback position, seeks
 * the player and moves the timeline, time display and text overlay to that position. For that kind
 * the touch callbacks pause playback for a drag and resume it afterwards.
 */
package app.ui2;

import android.graphics.PointF;
import android.widget.SeekBar;

import androidx.media3.common.Player;

import dorvaren.app.TextOverlayView;
import dorvaren.app.TextStyle;
import dorvaren.app.TimelineView;
import dorvaren.app.VideoEditorActivity;

/**
 * One listener type serves several seek bars. The kind picks the behaviour: ids 0 to 8 expect
 * target to be a TextStyleFragment, and any other id expects a VideoEditorActivity. A mismatched
 * target fails its cast on the first event.
 */
public final /* synthetic */ class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Fixed at construction. All three callbacks switch on it, so a listener never changes role.
     */
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object target;

    public /* synthetic */ SeekBarListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Cases 0-8 edit the text style of a TextStyleFragment, the default case seeks the video.
        switch (this.kind) {
            case 0:
                TextStyleFragment opacityEditor = (TextStyleFragment) this.target;
                // Every style case skips while the fragment is setting its controls itself, or
                // when the change came from code, so filling the UI from a style does not write
                // back into it.
                if (opacityEditor.updatingUi || !fromUser) {
                    return;
                }
                opacityEditor.hideKeyboard();
                // Progress 0 to 100 maps to 0.0 to 1.0, so 75 gives 0.75f.
                opacityEditor.style = TextStyle.copy$default(opacityEditor.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, progress / 100.0f, 0.0f, 0.0f, null, 8355839);
                TextStyleFragment.refreshStyle(opacityEditor);
                return;
            case 1:
                TextStyleFragment paddingEditor = (TextStyleFragment) this.target;
                if (paddingEditor.updatingUi || !fromUser) {
                    return;
                }
                paddingEditor.hideKeyboard();
                // Padding is the raw progress as a float, so 12 gives 12.0f.
                paddingEditor.style = TextStyle.copy$default(paddingEditor.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, 0.0f, progress, 0.0f, null, 8323071);
                TextStyleFragment.refreshStyle(paddingEditor);
                return;
            case 2:
                TextStyleFragment cornerEditor = (TextStyleFragment) this.target;
                if (cornerEditor.updatingUi || !fromUser) {
                    return;
                }
                cornerEditor.hideKeyboard();
                // Also raw progress, so 8 gives 8.0f.
                cornerEditor.style = TextStyle.copy$default(cornerEditor.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, 0.0f, 0.0f, progress, null, 8257535);
                TextStyleFragment.refreshStyle(cornerEditor);
                return;
            case 3:
                TextStyleFragment fontSizeEditor = (TextStyleFragment) this.target;
                if (fontSizeEditor.updatingUi || !fromUser) {
                    return;
                }
                fontSizeEditor.hideKeyboard();
                // Adding 2 keeps the size at least 2 at progress 0; progress 14 gives 16.0f.
                fontSizeEditor.style = TextStyle.copy$default(fontSizeEditor.style, null, progress + 2, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, 0.0f, 0.0f, 0.0f, null, 8388605);
                TextStyleFragment.refreshStyle(fontSizeEditor);
                return;
            case 4:
                TextStyleFragment xEditor = (TextStyleFragment) this.target;
                if (xEditor.updatingUi || !fromUser) {
                    return;
                }
                xEditor.hideKeyboard();
                // Only the x fraction changes and the current y is kept. The clamped result is divided
                // by 100, so 40 gives 0.4f.
                float x = kotlin.ranges.RangesKt.coerceIn(progress, 0, 100) / 100.0f;
                PointF position = xEditor.style.getPosition();
                // A new PointF is passed rather than changing the old one, so the previous style's
                // position object is left as it was.
                xEditor.style = TextStyle.copy$default(xEditor.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, 0.0f, 0.0f, 0.0f, new PointF(x, position.y), 8126463);
                TextStyleFragment.refreshStyle(xEditor);
                return;
            case 5:
                TextStyleFragment yEditor = (TextStyleFragment) this.target;
                if (yEditor.updatingUi || !fromUser) {
                    return;
                }
                yEditor.hideKeyboard();
                // Values above 100 stay at 1.0, so 55 gives 0.55f and 130 gives 1.0f.
                float y = kotlin.ranges.RangesKt.coerceIn(progress, 0, 100) / 100.0f;
                PointF currentPosition = yEditor.style.getPosition();
                yEditor.style = TextStyle.copy$default(yEditor.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, 0.0f, 0.0f, 0.0f, new PointF(currentPosition.x, y), 8126463);
                TextStyleFragment.refreshStyle(yEditor);
                return;
            case 6:
                TextStyleFragment shadowRadiusEditor = (TextStyleFragment) this.target;
                if (shadowRadiusEditor.updatingUi || !fromUser) {
                    return;
                }
                shadowRadiusEditor.hideKeyboard();
                // The shadow radius is the raw progress, so 4 gives 4.0f.
                shadowRadiusEditor.style = TextStyle.copy$default(shadowRadiusEditor.style, null, 0.0f, 0, 0, 0.0f, 0, progress, 0.0f, 0.0f, false, 0, 0.0f, 0.0f, 0.0f, null, 8388095);
                TextStyleFragment.refreshStyle(shadowRadiusEditor);
                return;
            case 7:
                TextStyleFragment shadowXEditor = (TextStyleFragment) this.target;
                if (shadowXEditor.updatingUi || !fromUser) {
                    return;
                }
                shadowXEditor.hideKeyboard();
                // Subtracting 10 centres the offset: progress 0 gives -10, 10 gives 0 and 16 gives
                // 6.
                shadowXEditor.style = TextStyle.copy$default(shadowXEditor.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, progress - 10, 0.0f, false, 0, 0.0f, 0.0f, 0.0f, null, 8387583);
                TextStyleFragment.refreshStyle(shadowXEditor);
                return;
            case 8:
                TextStyleFragment shadowYEditor = (TextStyleFragment) this.target;
                if (shadowYEditor.updatingUi || !fromUser) {
                    return;
                }
                shadowYEditor.hideKeyboard();
                // The same offset rule applies to the other axis, so 3 gives -7.
                shadowYEditor.style = TextStyle.copy$default(shadowYEditor.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, progress - 10, false, 0, 0.0f, 0.0f, 0.0f, null, 8386559);
                TextStyleFragment.refreshStyle(shadowYEditor);
                return;
            default:
                // Only user drags seek. A null player counts as duration 0, and without a positive
                // duration nothing happens.
                if (fromUser) {
                    VideoEditorActivity videoEditorActivity = (VideoEditorActivity) this.target;
                    Player player = videoEditorActivity.player;
                    long duration = player != null ? player.getDuration() : 0L;
                    if (duration > 0) {
                        // The seek bar progress is in thousandths of the duration
                        long progressScale = 1000;
                        // For a 90000 ms video at progress 250 this seeks to 22500 ms. The product
                        // is computed as a long, so large durations do not overflow an int.
                        long seekPosition = (progress * duration) / progressScale;
                        // The player field is read again before seeking; the time display below is
                        // updated even if the player is null.
                        Player player2 = videoEditorActivity.player;
                        if (player2 != null) {
                            player2.seekTo(seekPosition);
                        }
                        // The timeline update runs only when the activity has a timeline view.
                        kotlin.jvm.functions.Function1<TimelineView, kotlin.Unit> timelineUpdate = timeline -> { timeline.setCurrentTime(seekPosition); return kotlin.Unit.INSTANCE; };
                        TimelineView timelineView = videoEditorActivity.timelineView;
                        if (timelineView != null) {
                            timelineUpdate.invoke(timelineView);
                        }
                        videoEditorActivity.updateTimeDisplay(seekPosition);
                        TextOverlayView textOverlayView = videoEditorActivity.getTextOverlayView();
                        if (textOverlayView != null) {
                            // The overlay is moved to the same position, so the text it shows
                            // matches the seek.
                            textOverlayView.setCurrentVideoTime(seekPosition);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Only the video seek bar reacts when a drag starts; the text-style kinds do nothing.
        switch (this.kind) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            default:
                VideoEditorActivity videoEditorActivity = (VideoEditorActivity) this.target;
                // The scrubbing flag is set before pausing and is cleared again in
                // onStopTrackingTouch.
                videoEditorActivity.isScrubbing = true;
                videoEditorActivity.pauseForSeek();
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            default:
                VideoEditorActivity videoEditorActivity = (VideoEditorActivity) this.target;
                // The flag is cleared first, whether or not playback resumes.
                videoEditorActivity.isScrubbing = false;
                Player player = videoEditorActivity.player;
                // resumePlayback runs only when a player exists and was playing when pauseForSeek
                // paused it. Otherwise the drag just ends.
                if (player == null || !videoEditorActivity.wasPlayingBeforeSeek) {
                    return;
                }
                videoEditorActivity.resumePlayback();
                return;
        }
    }
}
