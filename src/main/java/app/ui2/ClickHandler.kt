/*
 * Handles clicks for several screens through one listener, choosing the behaviour by the integer
 * action given at construction. Each branch casts target and extra to the types it expects, so a
 * handler built with the wrong pair for its action fails with a ClassCastException only when it is
 * clicked. Most branches dismiss a dialog or forward a value to a callback. The takeover branch
 * instead runs an ordered list of link openers until one reports success.
 */
package app.ui2

import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import colorpicker.ColorPickCallback
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.MainActivity
import dorvaren.app.TakeoverActivity
import dorvaren.app.VideoEditorActivity
import dorvaren.app.config.TakeoverConfig

/**
 * Any action other than 0 to 5 falls into the else branch, so it needs an export quality dialog as
 * target and a QualityOption as extra.
 */
internal class ClickHandler(
    private val action: Int,
    private val target: Any,
    private val extra: Any
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val dialog = target as AlertDialog
                val activity = extra as MainActivity
                dialog.dismiss()
                activity.launchVideoPicker()
            }
            1 -> {
                val adapter = target as app.ui2.VideoListAdapter
                val project = extra as app.ui2.Project
                // If the adapter has no onItemClick callback, the click does nothing.
                adapter.onItemClick?.invoke(project)
            }
            2 -> {
                val activity = target as TakeoverActivity
                val config = extra as TakeoverConfig
                // Only the "upgrade" type tries to open actionURL; every other type, including an
                // empty one, moves on to the next screen.
                if (config.type == "upgrade") {
                    val url = config.actionURL
                    android.util.Log.d("TakeoverActivity", "Attempting to open URL: $url")

                    // The loop calls these in list order and stops at the first that returns true.
                    // A strategy that returns false or throws hands over to the next one, so if
                    // the first throws and the second succeeds, the log reads "strategy 2".
                    val strategies = listOf<() -> Boolean>(
                        openMarketUrl(activity, url),
                        openWebUrl(activity, url),
                        openMarketById(activity, url),
                        openMarketByPackage(activity, url),
                        openExternalApp(activity, url),
                        openAnyApp(activity, url)
                    )

                    var success = false
                    for ((index, strategy) in strategies.withIndex()) {
                        try {
                            if (strategy()) {
                                success = true
                                android.util.Log.d("TakeoverActivity", "Successfully opened URL with strategy ${index + 1}")
                                break
                            }
                        } catch (e: Exception) {
                            SentryLogcatAdapter.w("TakeoverActivity", "Strategy ${index + 1} failed: ${e.message}")
                        }
                    }

                    // When all six fail, the failure is only logged and the activity stays on the
                    // current screen.
                    if (!success) {
                        SentryLogcatAdapter.e("TakeoverActivity", "All URL opening strategies failed for: $url")
                    }
                } else {
                    activity.openNextScreen()
                }
            }
            3 -> {
                val template = target as StyleTemplate
                val fragment = extra as app.ui2.TemplatesFragment
                Log.d("Templates", "Template tapped: ${template.name}")
                // pendingStyle is stored first, so it is set even when onTemplatePreview is null.
                fragment.pendingStyle = template.style
                fragment.onTemplatePreview?.invoke(template.style)
            }
            4 -> {
                val fragment = target as app.ui2.TextStyleFragment
                val view = extra as View
                // The keyboard is hidden first, then the picker opens with the style's current
                // stroke colour as its starting value.
                fragment.hideKeyboard()
                fragment.showColorPicker("Choose Outline Color", fragment.style.strokeColor,
                    ColorPickCallback(1, fragment, view))
            }
            5 -> {
                val dialog = target as android.app.Dialog
                val activity = extra as VideoEditorActivity
                // The dialog is dismissed before the activity finishes.
                dialog.dismiss()
                activity.finish()
            }
            else -> {
                val dialog = target as app.ui2.ExportQualityDialog
                val option = extra as QualityOption
                dialog.dismiss()
                // The dialog is dismissed first, then the chosen quality is reported to its own
                // callback.
                dialog.onOptionSelected(option.quality)
            }
        }
    }
}

// The takeover's URL strategies by the names used above, in ExternalLinkOpener's order.
private fun openMarketUrl(activity: TakeoverActivity, url: String) = ExternalLinkOpener(activity, url, 0)
private fun openWebUrl(activity: TakeoverActivity, url: String) = ExternalLinkOpener(activity, url, 1)
private fun openMarketById(activity: TakeoverActivity, url: String) = ExternalLinkOpener(activity, url, 2)
private fun openMarketByPackage(activity: TakeoverActivity, url: String) = ExternalLinkOpener(activity, url, 3)
private fun openExternalApp(activity: TakeoverActivity, url: String) = ExternalLinkOpener(activity, url, 4)
private fun openAnyApp(activity: TakeoverActivity, url: String) = ExternalLinkOpener(activity, url, 5)
