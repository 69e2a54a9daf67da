package app.ui2

import app.bridge.TaskRunnable
import dorvaren.app.VideoEditorActivity

class ExportCallbacks(
    val activity: VideoEditorActivity,
    val exportRef: kotlin.jvm.internal.u_2,
    val stateRef: kotlin.jvm.internal.y_2
) {
    /**
     * Both methods post to the UI thread, so they can be called from any thread.
     */
    fun notifyOutputReady(outputPath: String) {
        activity.runOnUiThread(TaskRunnable(activity, exportRef, stateRef, outputPath, 16))
    }
    fun showStatus(status: String, progress: Float) = activity.runOnUiThread(ExportStatusRunnable(activity, progress, status))
}
