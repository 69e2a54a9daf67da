/*
 * Waits 500 ms, then asks the editor's ad manager for a projectTap ad, passing the ad event
 * logger's shown, failed and closed callbacks.
 */
package app.ui2

import dorvaren.app.VideoEditorActivity
import kotlinx.coroutines.delay

suspend fun projectTapCoroutine(activity: VideoEditorActivity) {
    delay(500L)
    val adManager = activity.appLovinAdManager
    val onAdShown = AdEventLogger.videoAdShown
    val onAdUnavailable = AdEventLogger.videoAdFailed
    val onAdClosed = AdEventLogger.videoAdClosed
    adManager.showAd(activity, "projectTap", onAdShown, onAdUnavailable, onAdClosed)
}
