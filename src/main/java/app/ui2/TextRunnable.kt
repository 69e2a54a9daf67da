/*
 * Packages a view, a text and a kind so that a text update can be posted as a Runnable; with a
 * null view neither branch does anything.
 */
package app.ui2

import android.widget.TextView
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.MainActivity

// Kind 0 restarts the typewriter animation; any other kind sets the text directly
class TextRunnable(
    private val view: TextView?,
    private val text: String,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                try {
                    // A null view returns from run before typeText is called.
                    MainActivity.typeText(view ?: return, text)
                } catch (
                    e: Exception
                ) {
                    // Exceptions from typeText stop here instead of reaching whatever runs this
                    // Runnable.
                    SentryLogcatAdapter.e("MainActivity", "Error restarting typewriter animation", e)
                }
            }

            else -> {
                view?.text = text
            }
        }
    }
}
