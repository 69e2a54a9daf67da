package app.cache

import android.app.ActivityManager
import android.content.Context
import app.ui2.BitmapLruCache

/**
 * The export's subtitle bitmap cache and overlay canvas size.
 */
class BitmapCacheHolder(context: Context) {
    /** An eighth of the app's memory class. */
    val cache = BitmapLruCache(
        context.getSystemService(ActivityManager::class.java).memoryClass * 1024 * 1024 / 8
    )

    /**
     * The overlay canvas is the video frame, so overlays line up with it; an unknown
     * (non-positive) size falls back to 1920x1080, the export's default frame.
     */
    fun resolveCanvasSize(bounds: Pair<Int, Int>): Pair<Int, Int> =
        if (bounds.first > 0 && bounds.second > 0) bounds else Pair(1920, 1080)
}
