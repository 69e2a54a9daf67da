package dorvaren.app

import android.content.pm.ApplicationInfo
import app.ui2.BaseApplication
import app.ui2.SdkSetup
import dorvaren.app.config.ConfigRepository
import io.sentry.android.core.SentryAndroid

/**
 * The application: BaseApplication builds the dependency graph and sets configRepository, so the
 * config manager exists from the start; crash reporting starts here.
 */
class DorvarenApplication : BaseApplication() {
    lateinit var configRepository: ConfigRepository

    override fun onCreate() {
        super.onCreate()
        SentryAndroid.init(this, SdkSetup(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0))
    }
}
