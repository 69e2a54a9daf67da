/*
 * Shows a full-screen takeover card, then sends the user on to the welcome or main screen.
 * Injection runs from the context-available listener registered in init, so configRepository is
 * set before onCreate binds the views. onCreate fills the lateinit view fields, and the alias
 * getters expose them to setupTakeoverScreen. Both buttons default to openNextScreen, and back
 * presses go to a coroutine, with callSuperOnBackPressed exposing the default back handling.
 */
package dorvaren.app

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import app.ui2.ClickHandler
import app.ui2.TakeoverBackPressCoroutine
import app.ui2.setupTakeoverScreen
import androidx.appcompat.app.AppCompatActivity
import dorvaren.app.config.ConfigRepository
import kotlinx.coroutines.launch
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManager

class TakeoverActivity : AppCompatActivity(), GeneratedComponentManager<Any> {

    /**
     * Volatile so the unlocked null check in generatedComponent sees a manager that another thread
     * created under the lock.
     */
    @Volatile
    var componentManager: ActivityComponentManager? = null
    val lock = Any()
    /**
     * Guards inject, so a second context-available callback does not inject again.
     */
    var injected = false

    lateinit var configRepository: ConfigRepository

    /**
     * These stay unset until onCreate binds them, and reading one earlier throws.
     */
    lateinit var rootView: View
    lateinit var cardView: MaterialCardView
    lateinit var titleView: TextView
    lateinit var messageView: TextView
    lateinit var primaryButton: MaterialButton
    lateinit var secondaryButton: MaterialButton
    lateinit var footerView: TextView
    lateinit var logoView: ImageView

    init {
        addOnContextAvailableListener { inject() }
    }

    override fun generatedComponent(): Any {
        // Double-checked locking: the outer check skips the lock once the manager exists, and the
        // inner check stops two threads from each creating one.
        if (componentManager == null) {
            synchronized(lock) {
                if (componentManager == null) {
                    componentManager = ActivityComponentManager(this)
                }
            }
        }
        return componentManager!!.generatedComponent()
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)

    fun openNextScreen() {
        // The welcome flag chooses the next screen: WelcomeActivity when set, MainActivity
        // otherwise.
        val intent = if (configRepository.shouldShowWelcomeScreen()) {
            Intent(this, WelcomeActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }
        // CLEAR_TASK together with NEW_TASK removes this task's activities, so back from the next
        // screen cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    // The names setupTakeoverScreen reads the views by
    val rootLayout get() = rootView
    val titleText get() = titleView
    val messageText get() = messageView
    val actionButton get() = primaryButton
    val cancelButton get() = secondaryButton
    val skipText get() = footerView
    val appLogo get() = logoView

    /** Hilt's inject step: ActivityComponent sets [configRepository], once. */
    fun inject() {
        if (!injected) {
            injected = true
            (generatedComponent() as app.ui2.TakeoverActivityInjector).injectTakeoverActivity(this)
        }
    }

    fun callSuperOnBackPressed() = super.onBackPressed()

    companion object {
        /** The stability flag the Compose compiler gives a class; TakeoverClickListener reads it. */
        @JvmField
        val stable = 0
    }

    /** The action button: ClickHandler's takeover branch opens [url] for the "upgrade" type, else goes on. */
    fun openUpdateUrl(url: String) {
        // Copies the current takeover config with only actionURL replaced, so the passed url is
        // used instead of the configured one.
        ClickHandler(2, this, configRepository.currentConfig.value.takeover.copy(actionURL = url)).onClick(actionButton)
    }

    override fun onBackPressed() {
        // super is not called here; the press is handled in the lifecycle scope, which is
        // cancelled if the activity is destroyed.
        lifecycleScope.launch { TakeoverBackPressCoroutine(this@TakeoverActivity).run() }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Passing the same flag as value and mask turns on only FLAG_FULLSCREEN and leaves other
        // window flags unchanged.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_takeover)

        rootView = findViewById(R.id.rootLayout)
        cardView = findViewById(R.id.cardView)
        titleView = findViewById(R.id.titleText)
        messageView = findViewById(R.id.messageText)
        primaryButton = findViewById(R.id.actionButton)
        secondaryButton = findViewById(R.id.cancelButton)
        footerView = findViewById(R.id.skipText)
        logoView = findViewById(R.id.appLogo)

        lifecycleScope.launch {
            // The default listeners are set first, so any listener that setupTakeoverScreen sets
            // on these buttons afterwards replaces them.
            primaryButton.setOnClickListener { openNextScreen() }
            secondaryButton.setOnClickListener { openNextScreen() }
            setupTakeoverScreen()
        }
    }
}
