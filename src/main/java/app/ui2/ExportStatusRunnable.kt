package app.ui2

import dorvaren.app.VideoEditorActivity

/** Update progress dialog status text on the main thread. */
class ExportStatusRunnable(
    private val activity: VideoEditorActivity,
    private val progress: Float,
    private val status: String,
) : Runnable {
    override fun run() {
        // If there is no progress dialog, the update is dropped.
        activity.exportProgressDialog?.updateProgress(status, progress)
    }
}
