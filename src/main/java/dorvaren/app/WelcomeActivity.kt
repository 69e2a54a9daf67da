/*
 * Shows an intro screen with a typed-out title, an optional video in a card, and two controls that
 * both open MainActivity and close this screen. Injection runs from a context-available listener,
 * so configRepository is set before onCreate reads it. onCreate uses the repository to decide
 * whether the video card shows and to set its margins, corner radius and URL. When a URL is
 * present, the card starts squashed and the player transparent, and both animate in once the video
 * is prepared. The buttons fade in on staggered delays, and onDestroy stops playback.
 */
package dorvaren.app

import app.ui.DeferredTask
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.VideoView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import io.sentry.android.core.SentryLogcatAdapter
import androidx.appcompat.app.AppCompatActivity
import dorvaren.app.config.ConfigRepository
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import kotlin.jvm.internal.Ref

/**
 * Implementing GeneratedComponentManager lets Hilt fetch this activity's component through
 * generatedComponent().
 */
class WelcomeActivity : AppCompatActivity(), GeneratedComponentManager<Any> {
    /**
     * Monitor that serialises the lazy creation of componentManager.
     */
    @JvmField
    val lock = Object()

    /**
     * Volatile so the unlocked first check in generatedComponent sees a fully published instance.
     */
    @Volatile
    @JvmField
    var componentManager: ActivityComponentManager? = null
    /**
     * Set before the injector call, so a repeated context-available callback never injects twice.
     */
    @JvmField
    var injected: Boolean= false

    /**
     * Reading this before inject() has run throws UninitializedPropertyAccessException.
     */
    lateinit var configRepository: ConfigRepository

    // Animation and UI views
    lateinit var tvWelcomeTitle: TextView
    lateinit var videoCard: CardView
    lateinit var videoPlayer: VideoView
    /**
     * btnStart and tvSkip start at alpha 0 in onCreate and become visible only through
     * animateButtons.
     */
    lateinit var btnStart: MaterialButton
    lateinit var tvSkip: TextView

    /**
     * Double-checked locking: later calls skip the lock once the manager exists, and the second
     * check stops two threads from each creating one.
     */
    override fun generatedComponent(): Any {
        if (componentManager == null) {
            synchronized(lock) {
                if (componentManager == null) {
                    componentManager = ActivityComponentManager(this)
                }
            }
        }
        return componentManager!!.generatedComponent()
    }

    /**
     * Wraps the platform default factory in Hilt's activity factory, so ViewModels obtained
     * through this activity can receive injected dependencies.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory get() {
        return DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)
    }

    init {
        // Context-available listeners fire inside super.onCreate, so the repository is ready for
        // the rest of onCreate.
        addOnContextAvailableListener { inject() }
    }

    /** Hilt's inject step: ActivityComponent sets [configRepository], once. */
    fun inject() {
        if (!injected) {
            injected = true
            (generatedComponent() as app.ui2.WelcomeActivityInjector).injectWelcomeActivity(this)
        }
    }

    /**
     * Finishing after startActivity drops this screen from the back stack, so Back from
     * MainActivity does not return here. Any exception is logged and the user stays on this
     * screen.
     */
    fun navigateToMain() {
        try {
            // Navigate to the MainActivity
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            SentryLogcatAdapter.e("WelcomeActivity", "Error navigating to main activity", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Let the window extend beyond the screen limits
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)


        // Lets content draw behind the system bars instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(
            window,
            false
        )

        // Take the status bar color from an app theme attribute
        val typedValue = TypedValue()
        // With resolveRefs set to true, a colour that is referenced from another resource is
        // resolved, and typedValue.data then holds the ARGB value.
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true)
        window.statusBarColor = typedValue.data


        // Setting light status bars to true asks for dark status-bar icons.
        val decorView = findViewById<View>(android.R.id.content)
        // The compat controller picks its implementation by API level itself.
        WindowInsetsControllerCompat(window, decorView).isAppearanceLightStatusBars = true

        setContentView(R.layout.activity_welcome)

        // Initialize UI components
        tvWelcomeTitle = findViewById(R.id.pw_title)
        videoCard = findViewById(R.id.welcome_video_card)
        videoPlayer = findViewById(R.id.welcome_videoview)
        btnStart = findViewById(R.id.btn_start)
        tvSkip = findViewById(R.id.pw_skip)

        // Only show video card if the feature is enabled
        val showVideo = configRepository.shouldShowWelcomeScreenVideo
        // GONE rather than INVISIBLE, so the hidden card takes no layout space.
        videoCard.visibility = if (showVideo) View.VISIBLE else View.GONE

        // Apply layout config (margins + corner radius) from config
        val videoConfig = configRepository.welcomeVideoConfig
        // The cast requires the card's parent to be a ConstraintLayout. This step is outside any
        // try, so a different parent makes onCreate throw.
        val params = videoCard.layoutParams as ConstraintLayout.LayoutParams
        if (videoConfig.fullWidth) {
            params.leftMargin = 0
            params.rightMargin = 0
        } else {
            val margin = resources.getDimensionPixelSize(R.dimen.card_horizontal_margin)
            params.leftMargin = margin
            params.rightMargin = margin
        }
        // Reassigning layoutParams requests a new layout, so the changed margins take effect.
        videoCard.layoutParams = params
        val density = resources.displayMetrics.density
        // Converts dp to pixels; for example, 12 dp at density 2.0 gives a 24 px radius.
        videoCard.radius = videoConfig.cornerRadiusDp * density

        // Set up views' initial states
        btnStart.alpha = 0f
        tvSkip.alpha = 0f

        // Set click listeners
        btnStart.setOnClickListener {
            // Navigate to main screen
            navigateToMain()
        }

        tvSkip.setOnClickListener {
            // Skip to main screen too
            navigateToMain()
        }

        // Set up video
        try {
            // Inside a try, so any exception from setting up the video is logged and the rest of
            // onCreate still runs.
            val shouldShowVideo = configRepository.shouldShowWelcomeScreenVideo
            Log.d("WelcomeActivity", "Should show video: $shouldShowVideo")

            if (shouldShowVideo) {
                val videoUri = configRepository.welcomeVideoConfig.url
                Log.d("WelcomeActivity", "Video URI: $videoUri")

                if (videoUri.isBlank()) {
                    SentryLogcatAdapter.w("WelcomeActivity", "Video URI is blank")
                } else {
                    // Hide video layers until playback is ready to avoid black/transparent frame
                    videoPlayer.alpha = 0f
                    videoPlayer.setBackgroundColor(Color.TRANSPARENT)
                    // Prepare for reveal animation
                    videoCard.scaleX = 0.9f
                    // Pivots default to the view centre, so the card grows out of a thin centred
                    // strip to full size.
                    videoCard.scaleY = 0.05f

                    videoPlayer.setVideoURI(Uri.parse(videoUri))

                    // Start video automatically when prepared and run reveal animation
                    videoPlayer.setOnPreparedListener {
                        // Playback and the two 600 ms animations begin only after preparation, so
                        // no blank frame shows during loading.
                        videoPlayer.start()
                        // Animate card and player to reveal from center
                        videoCard.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(600)
                            .start()
                        videoPlayer.animate()
                            .alpha(1f)
                            .setDuration(600)
                            .start()
                    }

                    // Handle errors during playback
                    videoPlayer.setOnErrorListener { _, what, extra ->
                        SentryLogcatAdapter.w("WelcomeActivity", "Video player error: what=$what, extra=$extra")
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog of its own and does not call the completion listener.
                        true
                    }

                    videoPlayer.setOnCompletionListener {
                        // nothing to do when video completes
                    }
                }
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("WelcomeActivity", "Error setting up video player", e)
        }

        try {
            // Start typing animation for title
            val titleText = tvWelcomeTitle.text.toString()
            // An empty layout title skips the typewriter, while the buttons still fade in through
            // the call at the end of onCreate.
            if (titleText.isEmpty()) {
                SentryLogcatAdapter.w("WelcomeActivity", "Welcome title text is empty, skipping animation")
            } else {
                // Check if welcome videos are enabled
                val shouldAnimate = configRepository.shouldShowWelcomeScreenVideo

                // When the video is on, animateButtons runs again once typing completes; otherwise
                // the completion callback does nothing.
                if (shouldAnimate) startTypewriter(this, titleText) { animateButtons() }
                else startTypewriter(this, titleText) {}
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("WelcomeActivity", "Error setting up typewriter animation", e)
        }

        // Runs whatever happened above, so the buttons appear even if the typewriter setup failed
        // or was skipped.
        animateButtons()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stop video playback when activity is destroyed
        try {
            // Guards the case where onCreate threw before videoPlayer was assigned, since reading
            // an unset lateinit throws.
            if (::videoPlayer.isInitialized) {
                videoPlayer.stopPlayback()
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("WelcomeActivity", "Error stopping video playback", e)
        }
    }

    /**
     * The start button reaches full opacity after 500 + 800 = 1300 ms and the skip link after 700
     * + 800 = 1500 ms. The animations run in parallel, not one after the other.
     */
    fun animateButtons() {
        try {
            // Show buttons with staggered animation
            btnStart.animate()
                .alpha(1f)
                .setDuration(800)
                .setStartDelay(500)
                .start()

            tvSkip.animate()
                .alpha(1f)
                .setDuration(800)
                .setStartDelay(700)
                .start()
        } catch (e: Exception) {
            SentryLogcatAdapter.e("WelcomeActivity", "Error showing buttons animation", e)
        }
    }

    companion object {
        val DEFAULT_VALUE = 0

        /**
         * Starts a typewriter effect on the activity's title view
         */
        fun startTypewriter(activity: WelcomeActivity, text: String, onComplete: () -> Unit) {
            try {
                // The title is cleared before the task is posted, so the text read earlier in
                // onCreate is not shown in full before the task runs.
                activity.tvWelcomeTitle.setText("")
                // A mutable int holder, starting at 0, passed to the task so it has a counter it
                // can change.
                val index = Ref.IntRef()
                // post queues the task on the main thread, so it runs only after the current
                // onCreate call has returned.
                activity.tvWelcomeTitle.post(DeferredTask(index, text, activity, onComplete, 3))
            } catch (e: Exception) {
                SentryLogcatAdapter.e("WelcomeActivity", "Error starting typewriter effect", e)
            }
        }
    }
}
