/*
 * Shows a loading screen while configuration loads, then sends the user to the takeover, welcome
 * or main screen. startLoading resets the views to the loading state and launches
 * loadConfiguration on the lifecycle scope. After a failure, showRetryOrContinueOnFailure shows
 * retry and continue, and withholds retry once retryCount reaches maxRetries. Both buttons use
 * SplashClickListener, told apart by 0 and 1. navigateNext clears the task, so the splash does not
 * stay behind the next screen.
 */
package dorvaren.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import app.ui2.SplashActivityInjector
import app.ui2.RevenueCatManager
import app.ui2.SplashClickListener
import app.ui2.loadConfiguration
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import dorvaren.app.config.ConfigManager
import dorvaren.app.config.ConfigRepository
import kotlinx.coroutines.launch

@AndroidEntryPoint
class SplashActivity : AppCompatActivity() {

    @Inject
    lateinit var configManager: ConfigManager
    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var revenueCatManager: RevenueCatManager

    private lateinit var progressBar: ProgressBar
    /**
     * Not private, unlike the other views; showStatus changes its text.
     */
    lateinit var loadingStatus: TextView
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: MaterialButton
    private lateinit var continueButton: MaterialButton
    
    /**
     * Counts load attempts, not retries. startLoading increments it before each attempt, so it is
     * 1 during the first load.
     */
    var retryCount = 0
    val maxRetries = 3

    init {
        addOnContextAvailableListener { (ActivityComponentManager(this).generatedComponent() as SplashActivityInjector).injectSplashActivity(this) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        progressBar = findViewById(R.id.progress_bar)
        loadingStatus = findViewById(R.id.loading_status)
        errorMessage = findViewById(R.id.error_message)
        retryButton = findViewById(R.id.btn_retry)
        continueButton = findViewById(R.id.btn_continue)

        retryButton.setOnClickListener(SplashClickListener(this, 0))

        continueButton.setOnClickListener(SplashClickListener(this, 1))

        startLoading()
    }

    fun startLoading() {
        // Incremented before the load starts, so the failure check compares against attempts
        // already made.
        retryCount++
        
        // Show loading state
        progressBar.visibility = View.VISIBLE
        loadingStatus.visibility = View.VISIBLE
        errorMessage.visibility = View.GONE
        retryButton.visibility = View.GONE
        continueButton.visibility = View.GONE


        // Runs in lifecycleScope, so the load is cancelled if the splash is destroyed first.
        lifecycleScope.launch {
            loadConfiguration()
        }
    }

    fun showStatus(status: String) {
        loadingStatus.text = status
    }

    /**
     * runOnUiThread lets a background caller change the views; on the UI thread it runs at once.
     */
    fun handleRetryFailure() = runOnUiThread { showRetryOrContinueOnFailure(this) }

    fun showError(message: String, allowRetry: Boolean) {
        progressBar.visibility = View.GONE
        loadingStatus.visibility = View.GONE
        errorMessage.text = message
        errorMessage.visibility = View.VISIBLE

        // Continue is shown in both cases, so the user can always leave the splash; only retry
        // depends on allowRetry.
        if (allowRetry) {
            retryButton.visibility = View.VISIBLE
            continueButton.visibility = View.VISIBLE
        } else {
            retryButton.visibility = View.GONE
            continueButton.visibility = View.VISIBLE
        }
    }

    fun navigateNext() {
        // Check if takeover should be shown first
        Log.d("SplashActivity", "Checking takeover and welcome screen config")
        
        // Reads the current config value; an enabled takeover takes precedence over the welcome
        // screen.
        val takeoverConfig = configRepository.currentConfig.value.takeover
        val shouldShowTakeover = takeoverConfig.isEnabled
        
        if (shouldShowTakeover) {
            Log.d("SplashActivity", "Takeover is enabled, proceeding to TakeoverActivity")
            val intent = Intent(this, TakeoverActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK empties the task before the new screen starts, so back
                // cannot return here.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
            finish()
            return
        }
        
        // Check if welcome screen should be shown
        val shouldShowWelcome = configRepository.shouldShowWelcomeScreen()
        Log.d("SplashActivity", "Should show welcome screen: $shouldShowWelcome")
        
        val intent = if (shouldShowWelcome) {
            Log.d("SplashActivity", "Proceeding to WelcomeActivity")
            Intent(this, WelcomeActivity::class.java)
        } else {
            Log.d("SplashActivity", "Proceeding to MainActivity")
            Intent(this, MainActivity::class.java)
        }
        
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Not calling super swallows the back press, so the splash cannot be dismissed this way.
     */
    override fun onBackPressed() {
        // Prevent back press on splash screen
    }

    companion object {
        @JvmStatic
        fun showRetryOrContinueOnFailure(activity: SplashActivity) {
            val maxRetries = activity.maxRetries
            // With maxRetries 3, retryCount is 1 after the first failure and 2 after the second,
            // so retry is offered both times. After the third failure it is 3, and only continue
            // is shown.
            if (activity.retryCount < maxRetries) {
                activity.showError("Please check your internet connection and try again.", true)
            } else {
                activity.showError("Unable to load information after $maxRetries attempts. You can continue with default settings.", false)
            }
        }
    }
}
