/*
 * Shows a full-screen promotional dialog: a gradient card with an icon, title, description and two
 * buttons, all styled from one ModalConfig built at construction. onCreate inflates the layout,
 * binds the views into the lateinit fields, applies the style and starts a staggered entrance
 * animation. dismiss plays the reverse slide before the real dismissal. Because the fields are
 * bound only in onCreate, dismiss must not be called before the dialog has been created. Neither
 * action button closes the dialog; the caller's primaryAction and secondaryAction decide that.
 */
package app.ui2

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.view.animation.AccelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import dorvaren.app.R

class PromoDialog(
    context: Context,
    title: String,
    description: String,
    secondaryButtonText: String,
    val primaryAction: () -> Unit,
    val secondaryAction: () -> Unit
) : Dialog(context) {
    /**
     * Fixed dark-and-gold theme; primaryButtonText is not passed here, so it takes ModalConfig's
     * default.
     */
    private val style =
        ModalConfig(
            title = title,
            description = description,
            secondaryButtonText = secondaryButtonText,
            primaryButtonColor = "#FFD700".toColorInt(),
            iconColor = "#FFD700".toColorInt(),
            secondaryButtonColor = "#333333".toColorInt(),
            secondaryButtonTextColor = "#888888".toColorInt(),
            backgroundColors =
                intArrayOf(
                    "#1a1a1a".toColorInt(),
                    "#2d2d2d".toColorInt(),
                    "#1a1a1a".toColorInt()
                )
        )

    /**
     * Bound in onCreate after setContentView; reading any of these earlier throws because they are
     * lateinit.
     */
    private lateinit var cardView: MaterialCardView
    private lateinit var iconView: ImageView
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var closeButton: ImageView

    // Primary buttons get a left-to-right gradient into a 20% darker shade
    private fun buildButtonBackground(isPrimary: Boolean): GradientDrawable {
        val drawable = GradientDrawable()
        // GradientDrawable radii are raw pixels and are not scaled by screen density.
        drawable.cornerRadius = 24f
        if (isPrimary) {
            drawable.orientation = GradientDrawable.Orientation.LEFT_RIGHT
            // For #FFD700 (255, 215, 0) the second stop is (204, 172, 0) with the same alpha; with
            // a factor of 0.8 the clamp never changes a channel.
            drawable.colors =
                intArrayOf(
                    style.primaryButtonColor,
                    style.primaryButtonColor.let { color ->
                        Color.argb(
                            Color.alpha(color),
                            (Color.red(color) * 0.8f).toInt().clamp(0, 255),
                            (Color.green(color) * 0.8f).toInt().clamp(0, 255),
                            (Color.blue(color) * 0.8f).toInt().clamp(0, 255)
                        )
                    }
                )
        } else {
            // Secondary buttons get a flat fill with the same corner radius.
            drawable.setColor(style.secondaryButtonColor)
        }
        return drawable
    }

    /**
     * Slides the card 1000 px down while fading it over 300 ms; super.dismiss runs only in the end
     * action, so the window stays until the animation finishes.
     */
    override fun dismiss() {
        cardView
            .animate()
            .translationY(1000f)
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction { super.dismiss() }
            .start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent window background so only the card's rounded gradient is visible.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // requestFeature must run before setContentView, or the platform throws.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Inflated with a null parent, so the root's layout params are dropped; the window is then
        // stretched to match the parent on both axes.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_promo, null)
        setContentView(view)
        window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.MATCH_PARENT
        )
        // Keep the content clear of the status bar
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Only the top is padded; the insets are returned unconsumed so children still receive
            // them.
            v.setPadding(0, statusBars.top, 0, 0)
            insets
        }
        cardView = findViewById(R.id.cardView)
        iconView = findViewById(R.id.iconView)
        titleView = findViewById(R.id.titleView)
        descriptionView = findViewById(R.id.descriptionView)
        primaryButton = findViewById(R.id.primaryButton)
        secondaryButton = findViewById(R.id.secondaryButton)
        closeButton = findViewById(R.id.closeButton)

        val cardBackground = GradientDrawable()
        cardBackground.orientation = GradientDrawable.Orientation.TL_BR
        cardBackground.colors = style.backgroundColors
        cardBackground.cornerRadius = 32f
        cardView.background = cardBackground
        cardView.cardElevation = 24f
        cardView.radius = 32f
        // renderIcon can return null; in that case the icon keeps whatever the layout gives it.
        FontAwesomeIcons.renderIcon(context, "crown", 48, style.iconColor)?.let {
            iconView.setImageDrawable(it)
        }
        iconView.setElevation(8f)
        titleView.text = style.title
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 24f
        descriptionView.text = style.description
        descriptionView.setTextColor("#CCCCCC".toColorInt())
        descriptionView.textSize = 15f
        primaryButton.text = style.primaryButtonText
        primaryButton.setTextColor(Color.WHITE)
        // The stroke is cleared so the button shows only the gradient drawable.
        primaryButton.background = buildButtonBackground(true)
        primaryButton.strokeColor =
            ContextCompat.getColorStateList(primaryButton.context, android.R.color.transparent)
        primaryButton.strokeWidth = 0
        primaryButton.textSize = 16f
        // The clicks only run the callbacks; the dialog stays open unless the callback dismisses
        // it.
        primaryButton.setOnClickListener { primaryAction() }
        secondaryButton.text = style.secondaryButtonText
        secondaryButton.setTextColor(style.secondaryButtonTextColor)
        secondaryButton.background = buildButtonBackground(false)
        secondaryButton.strokeColor =
            ContextCompat.getColorStateList(secondaryButton.context, android.R.color.transparent)
        secondaryButton.strokeWidth = 0
        secondaryButton.textSize = 16f
        secondaryButton.setOnClickListener { secondaryAction() }
        FontAwesomeIcons.renderIcon(context, "times", 20, "#888888".toColorInt())?.let {
            closeButton.setImageDrawable(it)
        }
        // Goes through the animated dismiss override, not straight to the window.
        closeButton.setOnClickListener { dismiss() }
        // Starting offscreen and invisible, the card slides into place over 400 ms.
        cardView.translationY = 1000f
        cardView.alpha = 0f
        cardView.animate().apply {
            this.translationY(0f)
            this.alpha(1f)
            this.setDuration(400)
            this.setInterpolator(DecelerateInterpolator())
        }.start()
        // The icon grows from zero after a 200 ms delay and bounces for 600 ms, ending at 800 ms.
        iconView.apply {
            this.scaleX = 0f
            this.scaleY = 0f
            this.animate().apply {
                this.scaleX(1f)
                this.scaleY(1f)
                this.setDuration(600)
                this.setStartDelay(200)
                this.setInterpolator(BounceInterpolator())
            }.start()
        }
        // Fades are staggered 100 ms apart, from the title at 400 ms to the secondary button at
        // 700 ms; each lasts 300 ms, so the last ends at 1000 ms.
        titleView.apply {
            this.alpha = 0f
            this.animate().apply {
                this.alpha(1f)
                this.setDuration(300)
                this.setStartDelay(400)
            }.start()
        }
        descriptionView.apply {
            this.alpha = 0f
            this.animate().apply {
                this.alpha(1f)
                this.setDuration(300)
                this.setStartDelay(500)
            }.start()
        }
        primaryButton.apply {
            this.alpha = 0f
            this.animate().apply {
                this.alpha(1f)
                this.setDuration(300)
                this.setStartDelay(600)
            }.start()
        }
        secondaryButton.apply {
            this.alpha = 0f
            this.animate().apply {
                this.alpha(1f)
                this.setDuration(300)
                this.setStartDelay(700)
            }.start()
        }
    }

    /**
     * Bounds a channel value into min..max; for example 300.clamp(0, 255) gives 255.
     */
    private fun Int.clamp(min: Int, max: Int) = when {
        this < min -> min
        this > max -> max
        else -> this
    }
}
