/*
 * This Runnable finishes a transcription on the UI, given the final result and a flag saying
 * whether streamed subtitles already arrived. On success it shows the final subtitles only if
 * nothing was streamed, then marks the activity complete and refreshes its button and track views.
 * On failure it hides the progress view and reports the error, unless a paywall is required.
 */
package app.ui2

import android.util.Log
import android.view.View
import android.widget.TextView
import dorvaren.app.SubtitleItem
import dorvaren.app.TextOverlayView
import dorvaren.app.VideoEditorActivity
import kotlin.jvm.internal.Ref

class TranscriptionCompleteTask(
            private val streamResult: TranscriptionResult,
            private val streamState: Ref.BooleanRef,
            private val subtitleView: TextOverlayView,
            private val activity: VideoEditorActivity,
            private val streamedSubtitles: List<SubtitleItem>,
            private val statusText: TextView,
            private val progressView: View?,
            private val duration: String
        ) : Runnable {
            override fun run() {
                // A failed result is treated like one without subtitles, so both take the error
                // branch.
                val subtitles = if (streamResult.success) streamResult.subtitles else null
                if (subtitles != null) {
                    // When nothing was streamed, the final list is pushed into the overlay, the
                    // timeline and the editor here; otherwise the streamed subtitles already shown
                    // are left in place.
                    if (!streamState.element) {
                        Log.d("VideoEditor", "No streaming results received, showing final results")
                        subtitleView.setSubtitleItems(subtitles)
                        activity.timelineView?.let { it.setSubtitleItems(subtitles) }
                        if (activity.player != null) {
                            activity.refreshEditor()
                        }
                        if (subtitles.isNotEmpty()) {
                            activity.hasSubtitles = true
                            activity.updateTranslateButton()
                        }
                    } else {
                        Log.d("VideoEditor", "Streaming completed, final subtitle count: ${streamedSubtitles.size}")
                    }
                    statusText.text = "Captioned Subtitles Completed Successfully!"
                    progressView?.visibility = View.GONE
                    
                    activity.isTranscriptionComplete = true
                    // This runs even if it ran above, because that call came before
                    // isTranscriptionComplete was set.
                    activity.updateTranslateButton()
                    activity.refreshTrackViews()
                    activity.notifyTranscriptionComplete()
                    // The logged count comes from the list that was actually shown: streamed or
                    // final.
                    val subtitleCount = if (streamState.element) streamedSubtitles.size else subtitles.size
                    Log.d("Transcription", "Successfully completed transcription with $subtitleCount subtitles in $duration")
                } else {
                    progressView?.visibility = View.GONE
                    // When a paywall is required, the user gets no error message, only the hidden
                    // progress view.
                    if (!streamResult.paywallRequired) {
                        activity.showTranscriptionError(streamResult.errorMessage ?: "Unknown error")
                    }
                }
            }
        }
