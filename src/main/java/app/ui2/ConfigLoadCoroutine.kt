package app.ui2

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.SplashActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * A failed fetch or any thrown exception goes to handleRetryFailure. Only a RevenueCat failure is
 * tolerated, and startup continues without it.
 * A cancellation is passed on, not retried.
 */
internal suspend fun SplashActivity.loadConfiguration() {
    try {
        Log.d("SplashActivity", "Starting configuration fetch (attempt $retryCount)")
        runOnUiThread { showStatus("Loading...") }
        // A false return counts as a failure without throwing.
        if (!configManager.fetchAndUpdateConfig()) {
            SentryLogcatAdapter.w("SplashActivity", "Configuration fetch failed")
            handleRetryFailure()
            return
        }
        Log.d("SplashActivity", "Configuration loaded successfully")
        runOnUiThread { showStatus("Application starting...") }
        try {
            revenueCatManager.configure()
            Log.d("SplashActivity", "RevenueCat configured successfully")
        } catch (e: Exception) {
            SentryLogcatAdapter.w("SplashActivity", "RevenueCat configuration failed, but continuing: ${e.message}")
        }
        runOnUiThread { showStatus("Ready!") }
        // Keeps "Ready!" visible for 500 ms before leaving.
        delay(500L)
        navigateNext()
    } catch (e: CancellationException) {
        // The splash is gone: a cancelled load offers no retry.
        throw e
    } catch (e: Exception) {
        SentryLogcatAdapter.e("SplashActivity", "Error during configuration loading: ${e.message}", e)
        handleRetryFailure()
    }
}
