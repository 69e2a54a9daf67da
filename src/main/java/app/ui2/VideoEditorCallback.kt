/*
 * Serves as a single function object whose behavior is picked by the kind code given at
 * construction; each kind casts its argument to a different type and acts on the video editor
 * activity. Kind 0 seeks the player and syncs the time display, overlay and seek bar. Kind 1 posts
 * a list of strings to the UI thread, and 2 stores a transcription job id. Kinds 3 and 4 apply a
 * text style to the selected subtitle or to many subtitles, and 5 sets the target language. Kind 6
 * refreshes the timeline when its flag is false, and any other kind toggles selection of a
 * subtitle by id. The private extension at the end sets the overlay's current time and redraws it.
 */
package app.ui2

import android.graphics.PointF
import android.widget.Toast
import dorvaren.app.R
import dorvaren.app.TextOverlayView
import dorvaren.app.TextStyle
import dorvaren.app.VideoEditorActivity

class VideoEditorCallback(
    @JvmField val activity: VideoEditorActivity,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p0: Any?) {
        when (kind) {
            0 -> {
                // Any Number is accepted and widened to milliseconds; a null or non-number
                // argument makes the cast throw.
                val timeMs = (p0 as Number).toLong()
                // isUserSeeking goes up before seekTo so position updates during the jump can tell it
                // apart from playback.
                activity.isUserSeeking = true
                // Read before seekTo so that it reflects the playing state from before the jump.
                val wasPlaying = activity.player?.isPlaying == true
                activity.player?.seekTo(timeMs)
                activity.updateTimeDisplay(timeMs)
                activity.textOverlayView?.setCurrentVideoTime(timeMs)
                val duration = activity.player?.duration ?: 0L
                // A duration of zero or less, or an active scrub, leaves the bar alone, so the
                // user's drag is not overridden.
                if (duration > 0L && !activity.isScrubbing) {
                    // The seek bar runs in ms, up to the duration.
                    activity.seekBar?.progress = timeMs.coerceIn(0L, duration).toInt()
                }
                if (wasPlaying) {
                    activity.handler.postDelayed({ activity.isUserSeeking = false }, 100L)
                } else {
                    val playButton = activity.playFab
                    // When paused, the play icon is set, so the button shows play after the seek.
                    FontAwesomeIcons.setIcon(playButton!!, "play")
                }
                // Runs on both paths, so isUserSeeking is always cleared within 200 ms. When playing
                // it is cleared at 100 ms as well.
                activity.handler.postDelayed({ activity.isUserSeeking = false }, 200L)
            }

            1 -> {
                val value = p0 as List<String>
                activity.runOnUiThread(
                    app.dispatch.MultiTaskRunnable(24, activity, value),
                )
            }

            2 -> {
                val value = p0 as String
                activity.transcriptionJobId = value
            }

            3 -> {
                val value = p0 as TextStyle
                val overlayView = activity.findViewById<TextOverlayView>(R.id.textOverlayView)
                // Nothing changes when no item is selected; the item's text is replaced by the
                // text carried in the style.
                overlayView.getSelectedSubtitleItem()?.let { item ->
                    // Keep the position inside the normalized 0..1 range
                    val updatedItem =
                        item.copy(
                            text = value.text,
                            style = value,
                            position =
                                PointF(
                                    value.position.x.coerceIn(0.0f, 1.0f),
                                    value.position.y.coerceIn(0.0f, 1.0f),
                                ),
                            hasBackground = value.hasBackground,
                            backgroundColor = value.backgroundColor,
                            cornerRadius = value.cornerRadius,
                            backgroundPadding = value.backgroundPadding,
                        )
                    overlayView.updateSubtitleItem(item.id, updatedItem)
                }
            }

            4 -> {
                val value = p0 as TextStyle
                val overlayView = activity.findViewById<TextOverlayView>(R.id.textOverlayView)
                val selectedItem = overlayView.getSelectedSubtitleItem()
                val currentItems = overlayView.getSubtitleItems()
                if (selectedItem != null) {
                    val selectedTrack = selectedItem.track
                    // Only items on the selected item's track get the style; with no selection,
                    // the else branch restyles every item.
                    val sameEditorItems =
                        currentItems.filter { item ->
                            item.track == selectedTrack
                        }
                    sameEditorItems.map { item ->
                        item.copy(
                            style = value.copy(text = item.text),
                            position =
                                PointF(value.position.x, value.position.y),
                            hasBackground = value.hasBackground,
                            backgroundColor = value.backgroundColor,
                            cornerRadius = value.cornerRadius,
                            backgroundPadding = value.backgroundPadding,
                        )
                    }.forEach { item ->
                        overlayView.updateSubtitleItem(item.id, item)
                    }
                    activity.saveProject()
                    activity.clearSelection()
                    Toast.makeText(
                        activity,
                        "Text style applied to all subtitles",
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    currentItems.map { item ->
                        item.copy(
                            style = value.copy(text = item.text),
                            position =
                                PointF(value.position.x, value.position.y),
                            hasBackground = value.hasBackground,
                            backgroundColor = value.backgroundColor,
                            cornerRadius = value.cornerRadius,
                            backgroundPadding = value.backgroundPadding,
                        )
                    }.forEach { item ->
                        overlayView.updateSubtitleItem(item.id, item)
                    }
                    activity.saveProject()
                    activity.clearSelection()
                    Toast.makeText(
                        activity,
                        "Text style applied to all subtitles",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }

            5 -> {
                val value = p0 as String?
                if (value != null) {
                    // A null language is ignored, keeping the previous target.
                    activity.targetLanguage = value
                    activity.updateTranslateButton()
                }
            }

            6 -> {
                val value = p0 as Boolean
                // Only a false flag triggers a rebuild: the overlay's current items go to the
                // timeline through SubtitleTrackAction code 5.
                if (!value) {
                    val trackAction =
                        app.timeline.SubtitleTrackAction(
                            5,
                            activity.findViewById<TextOverlayView>(R.id.textOverlayView).getSubtitleItems(),
                        )
                    activity.timelineView?.let(trackAction)
                }
            }

            else -> {
                val value = p0 as String
                val overlayView = activity.findViewById<TextOverlayView>(R.id.textOverlayView)
                // Choosing the already-selected id clears the selection, so a repeat tap toggles
                // it off.
                if (overlayView.getSelectedSubtitleItem()?.id == value) {
                    activity.clearSelection()
                } else {
                    overlayView.selectSubtitle(value)
                }
            }
        }
    }
}

private fun TextOverlayView.setCurrentVideoTime(timeMs: Long) {
    currentVideoTime = timeMs
    // invalidate schedules a redraw, so the new time is used on the next draw.
    invalidate()
}
