/*
 * Fills the takeover screen from the takeover part of the current config and plays its entrance
 * animation. Colours are parsed first, each with its own fallback, and then texts and click
 * handlers are set. Next every view is reset to hidden or offset and animated in on a staggered
 * schedule. Last, the cancel button and skip text are shown or hidden by the dismissible and
 * forceUpgrade flags. Both dismissal controls lead to openNextScreen, and the action button leads
 * to openUpdateUrl.
 */
package app.ui2

import android.graphics.Color
import android.util.Log
import android.view.View
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.TakeoverActivity

/**
 * Setup the takeover UI based on current configuration
 */
fun TakeoverActivity.setupTakeoverScreen() {
    val config = configRepository.currentConfig.value.takeover

    Log.d("TakeoverActivity", "Setting up takeover screen - isEnabled: ${config.isEnabled}, type: ${config.type}")

    // Set background color
    val backgroundColor = try {
        // parseColor throws on unparseable strings, so each colour falls back to a fixed default
        // instead of failing setup.
        Color.parseColor(config.backgroundColor)
    } catch (e: Exception) {
        SentryLogcatAdapter.w("TakeoverActivity", "Invalid background color: ${config.backgroundColor}, using default")
        // The three fallbacks match LocalConfig's takeover defaults, so a bad colour from the
        // remote config looks the same as the built-in one.
        Color.parseColor("#1E40AF")
    }
    rootLayout.setBackgroundColor(backgroundColor)

    // Set text color
    val textColor = try {
        Color.parseColor(config.textColor)
    } catch (e: Exception) {
        SentryLogcatAdapter.w("TakeoverActivity", "Invalid text color: ${config.textColor}, using default")
        Color.WHITE
    }
    // The same textColor is reused below for the cancel button and the skip text.
    titleText.setTextColor(textColor)
    messageText.setTextColor(textColor)

    // Set button color
    val buttonColor = try {
        Color.parseColor(config.buttonColor)
    } catch (e: Exception) {
        SentryLogcatAdapter.w("TakeoverActivity", "Invalid button color: ${config.buttonColor}, using default")
        Color.parseColor("#1D4ED8")
    }
    actionButton.setBackgroundColor(buttonColor)
    // Button text stays white whatever textColor the config gives.
    actionButton.setTextColor(Color.WHITE)

    // Set text content
    titleText.text = config.title
    messageText.text = config.message
    actionButton.text = config.actionButtonText

    // Set up action button click
    actionButton.setOnClickListener {
        // config was read once at the top, so the URL is the one current at setup time.
        openUpdateUrl(config.actionURL)
    }

    // Animate the card sliding up from bottom
    cardView.alpha = 0f
    // One full screen height down puts the card off screen before it slides in.
    cardView.translationY = resources.displayMetrics.heightPixels.toFloat()
    // The card is fully in at 200 + 800 = 1000 ms, the moment the title starts.
    cardView.animate()
        .alpha(1f)
        .translationY(0f)
        .setDuration(800)
        .setStartDelay(200)
        .start()

    // Animate content elements with staggered delays
    // Logo
    appLogo.alpha = 0f
    // The logo grows from 80 percent to full size while fading in, and finishes at 600 + 600 =
    // 1200 ms.
    appLogo.scaleX = 0.8f
    appLogo.scaleY = 0.8f
    // Delays step by 200 ms from here: logo 600, title 1000, message 1200, button 1400, cancel
    // 1600, skip 1800.
    appLogo.animate()
        .alpha(1f)
        .scaleX(1f)
        .scaleY(1f)
        .setDuration(600)
        .setStartDelay(600)
        .start()

    // Title
    titleText.alpha = 0f
    // translationY is in pixels, so 30 is a shorter physical distance on denser screens.
    titleText.translationY = 30f
    titleText.animate()
        .alpha(1f)
        .translationY(0f)
        .setDuration(500)
        .setStartDelay(1000)
        .start()

    // Message
    messageText.alpha = 0f
    messageText.translationY = 30f
    messageText.animate()
        .alpha(1f)
        .translationY(0f)
        .setDuration(500)
        .setStartDelay(1200)
        .start()

    // Action button
    actionButton.alpha = 0f
    actionButton.translationY = 30f
    actionButton.animate()
        .alpha(1f)
        .translationY(0f)
        .setDuration(500)
        .setStartDelay(1400)
        .start()

    // Cancel button (if shown)
    if (cancelButton.visibility == View.VISIBLE) {
        cancelButton.alpha = 0f
        cancelButton.translationY = 30f
        cancelButton.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(500)
            .setStartDelay(1600)
            .start()
    }

    // Skip text (if visible)
    if (skipText.visibility == View.VISIBLE) {
        skipText.alpha = 0f
        skipText.translationY = 20f
        skipText.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(400)
            .setStartDelay(1800)
            .start()
    }

    // Cancel button only when dismissible and not a forced upgrade
    if (config.dismissible && !config.forceUpgrade) {
        // If dismissible is true and forceUpgrade is also true, the skip text is shown but the
        // cancel button is not; if dismissible is false, both are hidden.
        cancelButton.text = config.cancelButtonText
        cancelButton.setTextColor(textColor)
        cancelButton.visibility = View.VISIBLE
        // Cancel and skip do the same thing: both call openNextScreen.
        cancelButton.setOnClickListener {
            openNextScreen()
        }
    } else {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        cancelButton.visibility = View.GONE
    }

    // Skip text when dismissible
    if (config.dismissible) {
        skipText.setTextColor(textColor)
        skipText.visibility = View.VISIBLE
        skipText.setOnClickListener {
            openNextScreen()
        }
    } else {
        skipText.visibility = View.GONE
    }
}
