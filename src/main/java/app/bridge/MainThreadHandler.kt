package app.bridge

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat

/**
 * Holds a Handler bound to the main looper.
 *
 * Mode 1 creates a plain Handler; any other mode obtains one from [HandlerCompat].
 */
class MainThreadHandler(mode: Int) {
    @JvmField
    val handler: Handler = when (mode) {
        // Both branches bind the main looper; mode 1 alone bypasses HandlerCompat.
        1 -> Handler(Looper.getMainLooper())
        else -> HandlerCompat.createAsync(Looper.getMainLooper())
    }
}
