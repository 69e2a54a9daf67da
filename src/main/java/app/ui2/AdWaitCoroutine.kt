/*
 * Waits three seconds for an ad to load, then shows it if ready, with kind 0 and kind 1
 * AdActionLambda callbacks that both end by opening the project; otherwise it opens the editor
 * directly.
 */
package app.ui2

import android.util.Log
import dorvaren.app.MainActivity
import kotlinx.coroutines.delay

internal suspend fun waitForAd(activity: MainActivity, project: Project) {
    delay(3000L)
    if (activity.appLovinAdManager.isAdReady()) {
        Log.d("MainActivity", "Ad became ready after waiting, showing it")
        activity.appLovinAdManager.showAd(
            activity,
            "projectTap",
            AdEventLogger.projectTapAd,
            AdActionLambda(activity, project, 0),
            AdActionLambda(activity, project, 1)
        )
    } else {
        Log.d("MainActivity", "Ad still not ready after waiting, proceeding to project")
        activity.openVideoEditor(project)
    }
}
