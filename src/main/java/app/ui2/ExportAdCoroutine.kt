package app.ui2

import android.util.Log
import dorvaren.app.VideoEditorActivity
import kotlinx.coroutines.delay

/**
 * Waits 3 s for an ad to load. The export starts in every path: through either ad callback, or at
 * once when no ad is ready.
 */
private suspend fun VideoEditorActivity.exportAdCoroutine() {
    delay(3000L)
    if (adManager.isAdReady()) {
        Log.d("VideoEditor", "Ad became ready after waiting, showing for export")
        adManager.showAd(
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
