/*
 * This Runnable writes one progress value into the UI. Kind 0 treats the target as a TextView
 * showing audio analysis as a percentage; any other kind treats it as a VideoEditorActivity and
 * updates its export dialog.
 */
package app.ui2

import android.view.KeyEvent
import android.widget.TextView
import dorvaren.app.VideoEditorActivity

class ProgressUpdateTask(private val progress: Float, private val target: KeyEvent.Callback, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Here progress is a fraction, and 0.457 shows as 45%, cut off by toInt.
                val message = "Analyzing Audio... ${(progress * 100).toInt()}%"
                (target as TextView).text = message
            }
            else -> {
                val activity = target as VideoEditorActivity
                // Here progress is on a 0 to 100 scale, and 45 falls in the 30 to 60 band, giving
                // Applying effects...
                val message = when {
                    progress < 10f -> "Preparing export..."
                    progress < 30f -> "Processing video..."
                    progress < 60f -> "Applying effects..."
                    progress < 90f -> "Encoding video..."
                    progress < 99f -> "Finalizing..."
                    else -> "Almost done..."
                }
                activity.exportProgressDialog?.updateProgress(message, progress)
            }
        }
    }
}
