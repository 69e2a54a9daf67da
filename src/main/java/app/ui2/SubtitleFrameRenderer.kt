/*
 * Produces a subtitle's full-resolution bitmap and returns it paired with the subtitle. The bitmap
 * comes from the shared BitmapCacheHolder when a live one is cached under a key made of the video
 * size and every style field. Otherwise SubtitleRenderHelper renders it and the result is stored.
 * renderSubtitle wraps this and asserts that the bitmap is non-null.
 */
package app.ui2

import android.graphics.Bitmap
import app.cache.BitmapCacheHolder
import dorvaren.app.SubtitleItem

/**
 * Renders a subtitle bitmap, reusing cached bitmaps
 */
class SubtitleFrameRenderer(
    private val cache: BitmapCacheHolder,
    private val subtitle: SubtitleItem,
    private val videoWidth: Int,
    private val videoHeight: Int
) {

    fun render(): Pair<SubtitleItem, Bitmap?> {
        val style = subtitle.style

        // Generate cache key
        val cacheKey = buildString(256) {
            append("v=").append(videoWidth).append('x').append(videoHeight)
            append("|t=").append(subtitle.text)
            append("|fs=").append(style.fontSize)
            append("|c=").append(style.color)
            append("|sc=").append(style.strokeColor)
            append("|sw=").append(style.strokeWidth)
            append("|swp=").append(style.strokeWidthPercent)
            append("|sj=").append(style.strokeJoin)
            append("|scap=").append(style.strokeCap)
            append("|shc=").append(style.shadowColor)
            append("|shr=").append(style.shadowRadius)
            append("|shx=").append(style.shadowX)
            append("|shy=").append(style.shadowY)
            append("|bg=").append(subtitle.hasBackground)
            if (subtitle.hasBackground) {
                append("|bgc=").append(subtitle.backgroundColor)
                append("|bgo=").append(subtitle.backgroundOpacity)
                append("|bgp=").append(subtitle.backgroundPadding)
                append("|bgr=").append(subtitle.cornerRadius)
            }
        }

        // Create renderer function
        val renderer = {
            SubtitleRenderHelper.renderFullResSubtitle(
                videoWidth,
                videoHeight,
                subtitle
            )
        }

        // Try to get from cache first; drop recycled bitmaps and render again
        val bitmapCache = cache.cache
        var bitmap = bitmapCache.get(cacheKey)
        // A recycled bitmap is treated as a cache miss. Its entry is removed first, then replaced
        // by a fresh render under the same key.
        if (bitmap == null || bitmap.isRecycled) {
            if (bitmap != null && bitmap.isRecycled) {
                bitmapCache.remove(cacheKey)
            }
            bitmap = renderer()
            // Stores whatever the renderer returned under this key, so the next call with an
            // identical key skips rendering.
            bitmapCache.put(cacheKey, bitmap)
        }

        return Pair(
            subtitle,
            bitmap
        )
    }
}

/** What SubtitleOverlayBuilder draws for one subtitle: the cached or freshly rendered bitmap. */
internal fun renderSubtitle(cache: BitmapCacheHolder, subtitle: SubtitleItem, videoWidth: Int, videoHeight: Int): Pair<SubtitleItem, Bitmap> =
    SubtitleFrameRenderer(cache, subtitle, videoWidth, videoHeight).render().let { (item, bitmap) -> item to bitmap!! }
