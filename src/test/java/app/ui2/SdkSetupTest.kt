/*
 * Applies SdkSetup.configure to freshly built SentryAndroidOptions for each debug value and reads
 * isEnabled back, without starting Sentry.
 */
package app.ui2

import io.sentry.android.core.SentryAndroidOptions
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Crash reporting as the application starts it: Sentry reports from release builds only. */
class SdkSetupTest {
    @Test
    fun sentryIsOnInReleaseBuildsAndOffInDebugBuilds() {
        val release = SentryAndroidOptions().also { SdkSetup(debug = false).configure(it) }
        val debug = SentryAndroidOptions().also { SdkSetup(debug = true).configure(it) }
        assertTrue(release.isEnabled)
        assertFalse(debug.isEnabled)
    }
}
