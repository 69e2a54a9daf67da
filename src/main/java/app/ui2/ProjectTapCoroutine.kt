package app.ui2

import dorvaren.app.VideoEditorActivity
import kotlinx.coroutines.delay

suspend fun projectTapCoroutine(activity: VideoEditorActivity) {
    // Waits 500 ms before requesting an ad. The trigger string must match one handled in
    // shouldShowAd, or no ad is shown.
    delay(500L)
    val showAd = activity.appLovinAdManager
    val onAdShown = AdEventLogger.onAdShown
    val onAdUnavailable = AdEventLogger.onAdUnavailable
    val onAdClosed = AdEventLogger.onAdClosed
    showAd.showAd(activity, "projectTap", onAdShown, onAdUnavailable, onAdClosed)
}

// The editor's ad log lines (AdEventLogger kinds 3-5) under the names used here.
private val AdEventLogger.Companion.onAdShown get() = videoAdShown
private val AdEventLogger.Companion.onAdUnavailable get() = videoAdFailed
private val AdEventLogger.Companion.onAdClosed get() = videoAdClosed
