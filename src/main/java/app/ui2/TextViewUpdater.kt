/*
 * Adapts a one-argument callback into UI-thread updates of a TextView: kind 0 takes the value as a
 * numeric progress, and any other kind takes it as a message string.
 */
package app.ui2

import android.widget.TextView
import dorvaren.app.VideoEditorActivity

class TextViewUpdater(
    private val activity: VideoEditorActivity,
    private val view: TextView,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val progress = (value as Number).toFloat()
                activity.runOnUiThread(ProgressUpdateTask(progress, view, 0))
            }
            else -> {
                val message = value as String
                activity.runOnUiThread(TextRunnable(view, message, 1))
            }
        }
    }
}
