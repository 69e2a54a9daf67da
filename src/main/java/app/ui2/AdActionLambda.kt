/*
 * Invoking this object runs one of four paths, picked by kind, each of which ends with the user in
 * the editor or the paywall. Kind 0 opens the editor at once. Kind 1 runs openProjectAfterAd in a
 * coroutine. Kind 2 starts the editor with an interstitial flag when an ad is ready. Any other
 * kind stores the project and presents the paywall.
 */
package app.ui2

import android.content.Intent
import android.util.Log
import androidx.lifecycle.lifecycleScope
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.MainActivity
import dorvaren.app.VideoEditorActivity
import kotlinx.coroutines.launch

class AdActionLambda(private val activity: MainActivity, private val project: Project, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                Log.d("MainActivity", "Ad failed to show, proceeding to project")
                activity.openVideoEditor(project)
            }
            1 -> {
                Log.d("MainActivity", "Ad closed, proceeding to project")
                // The coroutine lives in the activity's lifecycle scope, so it is cancelled if the
                // activity is destroyed before the suspend call finishes.
                activity.lifecycleScope.launch {
                    openProjectAfterAd(activity, project)
                }
            }
            2 -> {
                Log.d("MainActivity", "User chose to continue free, navigating to project with ad")
                // The ad is only checked here, not shown, and the request to show it travels with
                // the intent.
                if (activity.appLovinAdManager.isAdReady()) {
                    // Pass flag to show ad when editor opens
                    val intent = Intent(activity, VideoEditorActivity::class.java).apply {
                        putExtra("project_id", project.id)
                        putExtra("show_interstitial_ad", true)
                    }
                    activity.startActivity(intent)
                } else {
                    // No ad ready, just open normally
                    activity.openVideoEditor(project)
                }
            }
            else -> {
                Log.d("MainActivity", "User chose to upgrade, showing paywall")
                try {
                    // Store the selected project
                    activity.currentProject = project
                    // currentProject is set before presenting so it is already stored when
                    // presentPaywall runs, and the catch resets it if presenting throws.
                    activity.revenueCatManager.presentPaywall(activity)
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("MainActivity", "Error showing paywall", e)
                    // Clear the stored project since paywall failed to show
                    activity.currentProject = null
                }
            }
        }
    }
}
