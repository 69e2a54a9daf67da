/*
 * Serves as both Sentry's options callback and AppLovin's initialization listener, with one debug
 * flag driving both. Sentry reporting is turned off in debug mode, and AppLovin initialization is
 * only logged, with an extra line in debug mode.
 */
package app.ui2

import android.util.Log

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration

import io.sentry.Sentry
import io.sentry.android.core.SentryAndroidOptions

/**
 * SDK initialization callbacks for Sentry and AppLovin.
 */
class SdkSetup (private val debug: Boolean) : Sentry.OptionsConfiguration<SentryAndroidOptions>, AppLovinSdk.SdkInitializationListener {
    override fun configure(options: SentryAndroidOptions) {
        options.isEnabled = !debug
    }

    override fun onSdkInitialized(configuration: AppLovinSdkConfiguration?) {
        Log.d("DorvarenApplication", "AppLovin SDK initialized successfully")
        if (debug) {
            Log.d("DorvarenApplication", "Debug configuration applied")
        }
    }
}
