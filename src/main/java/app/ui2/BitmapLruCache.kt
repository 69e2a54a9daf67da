/*
 * Bounds the cache by bitmap bytes, not entry count: a 100×100 ARGB_8888 bitmap weighs 40,000
 * toward maxBytes.
 */
package app.ui2

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Rendered subtitle bitmaps by cache key, bounded by their total size in bytes.
 */
class BitmapLruCache(maxBytes: Int) : LruCache<String, Bitmap>(maxBytes) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
