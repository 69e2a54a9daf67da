package app.ui2

import android.util.Log
import dorvaren.app.VideoEditorActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Waits 3 s for an ad to load. The export starts in every path: through either ad callback, or at
 * once when no ad is ready.
 */
private suspend fun VideoEditorActivity.exportAdCoroutine() {
    delay(3000L)
    if (appLovinAdManager.isAdReady()) {
        Log.d("VideoEditor", "Ad became ready after waiting, showing for export")
        appLovinAdManager.showAd(
            this,
            "freeExport",
            AdEventLogger.exportAdShown,
            { startExport() },
            { startExport() }
        )
    } else {
        Log.d("VideoEditor", "Ad still not ready after waiting, proceeding with export")
        startExport()
    }
}

/**
 * Continue Free on the export offer: a ready ad is shown at once, a loading one is waited for, and
 * the export starts after it (or after a short pause when there is no ad).
 */
fun VideoEditorActivity.continueFreeExport() {
    lifecycleScope.launch {
        when {
            appLovinAdManager.isAdReady() -> appLovinAdManager.showAd(
                this@continueFreeExport, "freeExport", AdEventLogger.exportAdShown, { startExport() }, { startExport() }
            )
            appLovinAdManager.isLoadingAd.value -> exportAdCoroutine()
            else -> editorStartCoroutine()
        }
    }
}

/** The launch block VideoEditorAction starts for Continue Free while an ad is loading. */
fun ExportAdCoroutine(activity: VideoEditorActivity): suspend CoroutineScope.() -> Unit = { activity.exportAdCoroutine() }
