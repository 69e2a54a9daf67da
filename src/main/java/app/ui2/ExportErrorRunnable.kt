/*
 * Reports a failed export on the main thread. If the activity is neither finishing nor destroyed,
 * it shows the error dialog, logs the throwable and sends it to Sentry. Mode 0 uses a fixed
 * fallback message and passes no phase. Any other mode also turns off screen wake and passes the
 * progress dialog's current phase.
 */
package app.ui2

import dorvaren.app.VideoEditorActivity

/** Show error dialog on the main thread. */
class ExportErrorRunnable(
    private val activity: VideoEditorActivity,
    private val error: Throwable,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.exportProgressDialog?.showErrorDialog(error.message ?: "Export failed", null, true)
                    android.util.Log.e("VideoExport", "Export failed", error)
                    io.sentry.Sentry.captureException(error)
                } else {
                    android.util.Log.w("VideoEditor", "Cannot show error dialog - activity is not valid")
                }
            }
            else -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.disableScreenWake()
                    val currentPhase = activity.exportProgressDialog?.currentPhase
                    val errorMsg = error.message ?: "Unknown error occurred during export"
                    activity.exportProgressDialog?.showErrorDialog(errorMsg, currentPhase, true)
                    android.util.Log.e("VideoExport", "Export failed in phase: $currentPhase", error)
                    io.sentry.Sentry.captureException(error)
                } else {
                    android.util.Log.w("VideoEditor", "Cannot show error dialog - activity is not valid")
                    // Screen wake is released even when no dialog can be shown, which mode 0 does
                    // not do.
                    activity.disableScreenWake()
                }
            }
        }
    }
}
