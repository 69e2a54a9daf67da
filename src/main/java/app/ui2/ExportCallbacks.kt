/*
 * Relays export events to VideoEditorActivity on its UI thread: completion posts a TaskRunnable
 * carrying the output path and both shared Ref holders, and status posts an ExportStatusRunnable.
 */
package app.ui2

import app.bridge.TaskRunnable
import kotlin.jvm.internal.Ref
import dorvaren.app.VideoEditorActivity

class ExportCallbacks(
    @JvmField
    val activity: VideoEditorActivity,
    val exportRef: Ref.BooleanRef,
    val stateRef: Ref.ObjectRef<*>
) {
    fun notifyOutputReady(outputPath: String) {
        activity.runOnUiThread(TaskRunnable(activity, exportRef, stateRef, outputPath, 16))
    }
    fun showStatus(status: String, progress: Float) = activity.runOnUiThread(ExportStatusRunnable(activity, progress, status))
    /** [progress] is a 0–1 fraction here. */
    fun onExportProgress(exportId: String, progress: Float) = showStatus("Export completed", progress * 100f)
    fun onExportCompleted(exportId: String, durationMs: Long) = notifyOutputReady(exportId)
}
