/*
 * Estimates an export's size from its duration and compares that with the space the app can use on
 * the volume of its files directory.
 */
package storage

import android.content.Context

/**
 * Tells whether the device has room for an export: the output is estimated at
 * [megabitsPerSecond] of video for its duration.
 */
class StorageChecker(private val context: Context, private val megabitsPerSecond: Int = 7) {
    fun hasEnoughSpace(durationMs: Long): Boolean {
        // 60 s at 7 Mbit/s needs 52.5 MB. An unknown (negative) duration needs nothing.
        val requiredBytes = durationMs.coerceAtLeast(0L) / 1000.0 * megabitsPerSecond * 1_000_000 / 8
        return context.filesDir.usableSpace >= requiredBytes
    }
}
