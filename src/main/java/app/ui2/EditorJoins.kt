package app.ui2

import dorvaren.app.VideoEditorActivity

// The editor's members under the names the merged runnables and lambdas (app.dispatch,
// dorvaren.app.lambdas) call.

/** Redraws the "Subtitles Arriving…" overlay from the segment statuses just set. */
fun VideoEditorActivity.updateSegmentProgress() = updateSegmentProgress(segmentStatuses)

/** After an export fails or is cancelled: the screen may sleep again. */
fun VideoEditorActivity.resetExportState() = finishExportService()

fun VideoEditorActivity.Companion.resetExportState(activity: VideoEditorActivity) = activity.resetExportState()

/** Export finished: the screen may sleep again. */
fun VideoEditorActivity.Companion.onExportFinished(activity: VideoEditorActivity) = activity.finishExportService()

/** The preview screen (or the "Export Complete!" dialog) for the exported video. */
fun VideoEditorActivity.Companion.showExportCompletion(activity: VideoEditorActivity, videoUri: String) =
    activity.onExportComplete(videoUri)
