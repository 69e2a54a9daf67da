package app.ui2

import dorvaren.app.VideoEditorActivity

// The editor's members under the names the merged runnables and lambdas (app.dispatch,
// dorvaren.app.lambdas) call.

/** Playback position updates stop (play/pause, export cancel). */
fun VideoEditorActivity.stopProgressUpdates() = cancelPositionUpdate()

/** Redraws the "Subtitles Arriving…" overlay from the current segment statuses. */
fun VideoEditorActivity.updateSegmentProgress() = updateTranscriptionOverlay()

/** After an export ends, fails or is cancelled: the screen may sleep again. */
fun VideoEditorActivity.resetExportState() = disableScreenWake()

fun VideoEditorActivity.Companion.resetExportState(activity: VideoEditorActivity) = activity.resetExportState()

/** The preview screen (or the "Export Complete!" dialog) for the exported video. */
fun VideoEditorActivity.Companion.showExportCompletion(activity: VideoEditorActivity, videoUri: String) =
    activity.onExportComplete(videoUri)
