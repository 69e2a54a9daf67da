/*
 * Runs video editor actions as no-argument callbacks on the activity, choosing the action by a
 * number fixed at construction. The free-export path (action 5) goes through the ad manager. If an
 * ad is ready, it is shown with actions 7 and 8 as its two callbacks. Action 7 starts the export
 * directly, while 8 launches EditorStartCoroutine in the activity's lifecycle scope.
 */
package app.ui2

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import dorvaren.app.R
import dorvaren.app.VideoEditorActivity
import kotlinx.coroutines.launch

class VideoEditorAction(
    private val activity: VideoEditorActivity,
    private val action: Int
) : Function0<Unit> {
    override fun invoke() {
        when (action) {
            0 -> { activity.runOnUiThread(VideoEditorRunnable(activity, 4)) }
            1 -> {
                val player = activity.player
                // Pauses playback only when a player exists and is playing, then resets the play
                // button icon and stops the position updates.
                if (player != null && player.isPlaying) {
                    activity.player?.pause()
                    FontAwesomeIcons.setIcon(activity.playFab!!, "play")
                    activity.cancelPositionUpdate()
                }
                // Stagger the animation of each toolbar button by 50 ms
                listOf(
                    activity.findViewById<LinearLayout>(R.id.btnAddText),
                    activity.findViewById<LinearLayout>(R.id.btnOverlay),
                    activity.findViewById<LinearLayout>(R.id.btnUndo),
                    activity.findViewById<LinearLayout>(R.id.btnExport)
                ).forEachIndexed { index, layout ->
                    activity.contentView.postDelayed(ToolbarButtonBounce(layout, 13), index * 50L)
                }
            }
            2 -> {
                activity.applyStyleToAll()
            }
            // Unlike action 2, applying to the current subtitle also clears the selection and
            // shows a toast.
            3 -> {
                activity.applyStyleToCurrent()
                activity.clearSelection()
                Toast.makeText(activity, "Text style applied to current subtitle", Toast.LENGTH_SHORT).show()
            }
            4 -> {
                activity.clearSelection()
            }
            5 -> {
                Log.d("VideoEditor", "User chose to continue free for export")
                // A loading ad takes priority, and the wait is handed to ExportAdCoroutine in the
                // lifecycle scope rather than blocking here; with no ad loading and none ready,
                // the export starts at once.
                if (activity.appLovinAdManager.isLoadingAd.value) {
                    Log.d("VideoEditor", "Ad is loading, waiting briefly for export")
                    activity.lifecycleScope.launch(block = ExportAdCoroutine(activity))
                } else if (activity.appLovinAdManager.isAdReady()) {
                    activity.appLovinAdManager.showAd(
                        activity,
                        "freeExport",
                        AdEventLogger.exportAdShown,
                        VideoEditorAction(activity, 7),
                        VideoEditorAction(activity, 8)
                    )
                } else {
                    Log.d("VideoEditor", "No ad ready for export, proceeding directly")
                    activity.startExport()
                }
            }
            6 -> {
                Log.d("VideoEditor", "User chose to upgrade from export")
                activity.upgradeFromExport()
            }
            7 -> {
                Log.d("VideoEditor", "Ad failed to show for export, proceeding")
                activity.startExport()
            }
            else -> {
                Log.d("VideoEditor", "Ad closed for export, proceeding")
                activity.lifecycleScope.launch(block = EditorStartCoroutine(activity))
            }
        }
    }
}

/** Action 1's pop of one toolbar button (staggered over the buttons): a short scale bounce. */
internal class ToolbarButtonBounce(private val view: View?, private val kind: Int) : Runnable {
    override fun run() {
        // A null view is skipped; otherwise the button grows to 1.15 times its size over 120 ms,
        // and the end action shrinks it back to 1 over another 120 ms.
        val button = view ?: return
        button.animate().scaleX(1.15f).scaleY(1.15f).setDuration(120L)
            .withEndAction { button.animate().scaleX(1f).scaleY(1f).setDuration(120L) }
    }
}
