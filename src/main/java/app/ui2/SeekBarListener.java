package app.ui2;

import android.graphics.PointF;
import android.widget.SeekBar;

import androidx.media3.common.Player;

import dorvaren.app.TextOverlayView;
import dorvaren.app.TextStyle;
import dorvaren.app.TimelineView;
import dorvaren.app.VideoEditorActivity;

/**
 * One listener type serves several seek bars. $r8$classId picks the behaviour: ids 0 to 8 expect
 * f$0 to be a TextStyleFragment, and any other id expects a VideoEditorActivity. A mismatched
 * target fails its cast on the first event.
 */
public final /* synthetic */ class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ SeekBarListener(Object target, int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Cases 0-8 edit the text style of a TextStyleFragment, the default case seeks the video.
        switch (this.$r8$classId) {
            case 0:
                TextStyleFragment textStyleFragment = (TextStyleFragment) this.f$0;
                // Only user drags change the style. While updatingUi is set, the fragment is
                // moving the bars itself, and writing that back would overwrite the style it is
                // showing.
                if (textStyleFragment.updatingUi || !fromUser) {
                    return;
                }
                textStyleFragment.hideKeyboard();
                // The value is stored as a fraction, so progress 75 becomes 0.75f.
                textStyleFragment.style = TextStyle.copy$default(textStyleFragment.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, progress / 100.0f, 0.0f, 0.0f, null, 8355839);
                TextStyleFragment.refreshStyle(textStyleFragment);
                return;
            case 1:
                TextStyleFragment textStyleFragment2 = (TextStyleFragment) this.f$0;
                if (textStyleFragment2.updatingUi || !fromUser) {
                    return;
                }
                textStyleFragment2.hideKeyboard();
                // The raw progress value is stored unscaled.
                textStyleFragment2.style = TextStyle.copy$default(textStyleFragment2.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, 0.0f, progress, 0.0f, null, 8323071);
                TextStyleFragment.refreshStyle(textStyleFragment2);
                return;
            case 2:
                TextStyleFragment textStyleFragment3 = (TextStyleFragment) this.f$0;
                if (textStyleFragment3.updatingUi || !fromUser) {
                    return;
                }
                textStyleFragment3.hideKeyboard();
                textStyleFragment3.style = TextStyle.copy$default(textStyleFragment3.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, 0.0f, 0.0f, progress, null, 8257535);
                TextStyleFragment.refreshStyle(textStyleFragment3);
                return;
            case 3:
                TextStyleFragment textStyleFragment4 = (TextStyleFragment) this.f$0;
                if (textStyleFragment4.updatingUi || !fromUser) {
                    return;
                }
                textStyleFragment4.hideKeyboard();
                // The offset keeps the value at 2 or more: progress 0 gives 2, and 10 gives 12.
                textStyleFragment4.style = TextStyle.copy$default(textStyleFragment4.style, null, progress + 2, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, 0.0f, 0.0f, 0.0f, null, 8388605);
                TextStyleFragment.refreshStyle(textStyleFragment4);
                return;
            case 4:
                TextStyleFragment textStyleFragment5 = (TextStyleFragment) this.f$0;
                if (textStyleFragment5.updatingUi || !fromUser) {
                    return;
                }
                textStyleFragment5.hideKeyboard();
                // Only the x fraction changes and the current y is kept. The z result is divided
                // by 100, so 40 gives 0.4f.
                float clampInt = kotlin.ranges.RangesKt.coerceIn(progress, 0, 100) / 100.0f;
                PointF position = textStyleFragment5.style.getPosition();
                textStyleFragment5.style = TextStyle.copy$default(textStyleFragment5.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, 0.0f, 0.0f, 0.0f, new PointF(clampInt, position.y), 8126463);
                TextStyleFragment.refreshStyle(textStyleFragment5);
                return;
            case 5:
                TextStyleFragment textStyleFragment6 = (TextStyleFragment) this.f$0;
                if (textStyleFragment6.updatingUi || !fromUser) {
                    return;
                }
                textStyleFragment6.hideKeyboard();
                // Only the y fraction changes and the current x is kept. The arithmetic is the
                // same as for the x bar.
                float clampInt2 = kotlin.ranges.RangesKt.coerceIn(progress, 0, 100) / 100.0f;
                PointF position2 = textStyleFragment6.style.getPosition();
                textStyleFragment6.style = TextStyle.copy$default(textStyleFragment6.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, false, 0, 0.0f, 0.0f, 0.0f, new PointF(position2.x, clampInt2), 8126463);
                TextStyleFragment.refreshStyle(textStyleFragment6);
                return;
            case 6:
                TextStyleFragment textStyleFragment7 = (TextStyleFragment) this.f$0;
                if (textStyleFragment7.updatingUi || !fromUser) {
                    return;
                }
                textStyleFragment7.hideKeyboard();
                textStyleFragment7.style = TextStyle.copy$default(textStyleFragment7.style, null, 0.0f, 0, 0, 0.0f, 0, progress, 0.0f, 0.0f, false, 0, 0.0f, 0.0f, 0.0f, null, 8388095);
                TextStyleFragment.refreshStyle(textStyleFragment7);
                return;
            case 7:
                TextStyleFragment textStyleFragment8 = (TextStyleFragment) this.f$0;
                if (textStyleFragment8.updatingUi || !fromUser) {
                    return;
                }
                textStyleFragment8.hideKeyboard();
                // The bar is offset by 10 so the value can go negative: progress 0 gives -10, and
                // 20 gives 10.
                textStyleFragment8.style = TextStyle.copy$default(textStyleFragment8.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, progress - 10, 0.0f, false, 0, 0.0f, 0.0f, 0.0f, null, 8387583);
                TextStyleFragment.refreshStyle(textStyleFragment8);
                return;
            case 8:
                TextStyleFragment textStyleFragment9 = (TextStyleFragment) this.f$0;
                if (textStyleFragment9.updatingUi || !fromUser) {
                    return;
                }
                textStyleFragment9.hideKeyboard();
                // This uses the same offset of 10 as the case above.
                textStyleFragment9.style = TextStyle.copy$default(textStyleFragment9.style, null, 0.0f, 0, 0, 0.0f, 0, 0.0f, 0.0f, progress - 10, false, 0, 0.0f, 0.0f, 0.0f, null, 8386559);
                TextStyleFragment.refreshStyle(textStyleFragment9);
                return;
            default:
                if (fromUser) {
                    VideoEditorActivity videoEditorActivity = (VideoEditorActivity) this.f$0;
                    Player player = videoEditorActivity.player;
                    // Without a player the duration counts as 0, and the drag does nothing.
                    long duration = player != null ? player.getDuration() : 0L;
                    // Media3 reports an unknown duration as a negative value, so this test also
                    // skips seeking until the duration is known.
                    if (duration > 0) {
                        // The seek bar progress is in thousandths of the duration
                        long progressScale = 1000;
                        // The product is computed in long. For example, progress 250 with a
                        // duration of 80000 ms gives 20000 ms.
                        long seekPosition = (progress * duration) / progressScale;
                        Player player2 = videoEditorActivity.player;
                        if (player2 != null) {
                            player2.seekTo(seekPosition);
                        }
                        kotlin.jvm.functions.Function1<TimelineView, kotlin.Unit> timelineUpdate = timeline -> { timeline.setCurrentTime(seekPosition); return kotlin.Unit.INSTANCE; };
                        TimelineView timelineView = videoEditorActivity.timelineView;
                        if (timelineView != null) {
                            timelineUpdate.invoke(timelineView);
                        }
                        // The player, timeline, time callback and overlay all receive the same
                        // seekPosition. This keeps them in step after a drag.
                        videoEditorActivity.onTimeChanged(seekPosition);
                        TextOverlayView textOverlayView = videoEditorActivity.getTextOverlay();
                        if (textOverlayView != null) {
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
        switch (this.$r8$classId) {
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
                VideoEditorActivity videoEditorActivity = (VideoEditorActivity) this.f$0;
                // isScrubbing is set before playback pauses for the seek.
                videoEditorActivity.isScrubbing = true;
                videoEditorActivity.pauseForSeek();
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.$r8$classId) {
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
                VideoEditorActivity videoEditorActivity = (VideoEditorActivity) this.f$0;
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
