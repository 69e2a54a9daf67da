/*
 * Starts the third-party SDKs once per process, after the base class has done its own setup in
 * super.onCreate.
 */
package dorvaren.app

import android.content.pm.ApplicationInfo
import app.ui2.BaseApplication
import app.ui2.SdkSetup
import dorvaren.app.config.ConfigRepository
import com.applovin.sdk.AppLovinSdk
import io.sentry.android.core.SentryAndroid

/**
 * The application: BaseApplication builds the dependency graph and sets configRepository, so the
 * config manager exists from the start; crash reporting and the ad SDK start here, with SdkSetup
 * as the callback of both (AppLovinAdManager then loads ads when the config turns them on).
 */
class DorvarenApplication : BaseApplication() {
    lateinit var configRepository: ConfigRepository

    override fun onCreate() {
        super.onCreate()
        // In Kotlin, and binds tighter than !=, so this is true exactly when the build is
        // debuggable.
        val setup = SdkSetup(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        // The setting dorvaren.sentryDsn points crash reports at a server; without it the manifest's
        // empty DSN stands and Sentry reports nowhere.
        SentryAndroid.init(this) { options ->
            setup.configure(options)
            System.getProperty("dorvaren.sentryDsn")?.let { options.dsn = it }
        }
        // The ad SDK starts after Sentry, so crash reporting is already running while the ad SDK
        // initialises.
        AppLovinSdk.getInstance(this).initializeSdk(setup)
    }
}
