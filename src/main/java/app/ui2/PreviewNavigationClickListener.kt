/*
 * Click handler for the exported-video preview screen. Mode 0 returns to the main activity, and
 * any other mode reopens the video editor, passing on the preview's project_id extra when it is
 * present. Both paths start the target with NEW_TASK and CLEAR_TOP and then finish the preview.
 */
package app.ui2

import android.content.Intent
import android.util.Log
import android.view.View
import dorvaren.app.ExportedVideoPreviewActivity
import dorvaren.app.MainActivity
import dorvaren.app.VideoEditorActivity

/**
 * Buttons for going back to the main screen, or back to the editor with the same project.
 */
class PreviewNavigationClickListener(
    private val activity: ExportedVideoPreviewActivity,
    private val mode: Int
) : View.OnClickListener {
    
    companion object {
        private fun goToMain(activity: ExportedVideoPreviewActivity) {
            val intent = Intent(activity, MainActivity::class.java)
            // CLEAR_TOP closes the activities above a MainActivity that is already running in the
            // task, instead of stacking a second one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(intent)
            activity.finish()
        }
    }

    override fun onClick(v: View){
        when (mode) {
            0 -> goToMain(activity)
            else -> {
                val projectId = activity.intent.getStringExtra("project_id")
                val intent = Intent(activity, VideoEditorActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Without the extra, the editor opens with no project_id.
                if (projectId != null) {
                    intent.putExtra("project_id", projectId)
                    Log.d("ExportedVideoPreview", "Navigating back to editor with project ID: $projectId")
                }
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }
}
