/*
 * A callable that tries to open a URL by one strategy chosen with an integer. It returns true once
 * startActivity has been called and false when the URL does not fit the strategy. Strategies 0 to
 * 3 first check the URL's form and let exceptions from parsing or launching reach the caller.
 * Strategy 4 and every other value accept any string and turn a failure into false.
 */
package app.ui2

import android.content.Intent
import android.net.Uri
import android.util.Log
import dorvaren.app.TakeoverActivity

class ExternalLinkOpener(
    private val activity: TakeoverActivity,
    private val url: String,
    private val strategy: Int
) : () -> Boolean {
    override fun invoke(): Boolean {
        with(activity) {
            return when (strategy) {
                0 -> {
                    if (url.startsWith("intent://")) {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        // Adding CATEGORY_BROWSABLE and clearing the component and selector keeps
                        // the parsed intent from naming an exact target. Android then resolves it
                        // only among activities that accept browsable links.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        startActivity(intent)
                        true
                    } else {
                        false
                    }
                }

                1 -> {
                    if (url.startsWith("market://")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        true
                    } else {
                        false
                    }
                }

                2 -> {
                    if (url.contains("play.google.com") || url.contains("apps.apple.com")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        true
                    } else {
                        false
                    }
                }

                3 -> {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        true
                    } else {
                        false
                    }
                }

                // Any parse or launch exception, such as no activity for the URI, gives false
                // instead of being thrown.
                4 -> {
                    try {
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        true
                    } catch (e: Exception) {
                        false
                    }
                }

                else -> {
                    // Same as strategy 4, except the package is left unset and the failure is
                    // logged.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.`package` = null
                        startActivity(intent)
                        true
                    } catch (e: Exception) {
                        Log.e("TakeoverActivity", "Browser fallback failed: ${e.message}")
                        false
                    }
                }
            }
        }
    }
}
