/*
 * Starts the lazily created application under each test's settings and counts what reaches the
 * Backend's Sentry endpoint. Making the subscription storage triggers its encrypted-preferences
 * failure, and at start-up the application decides from the dorvaren.sentryDsn property whether
 * that failure is reported. Cleanup closes Sentry and clears the property, so the next test starts
 * the application without either.
 */
package dorvaren.app

import android.content.pm.ApplicationInfo
import androidx.test.core.app.ApplicationProvider
import app.ui2.AppGraph
import app.ui2.SecureSubscriptionStorage
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Crash reporting from the application's own start: a release build reports to the Sentry
 * stand-in when the dorvaren.sentryDsn setting points at it, and to nowhere without it. The
 * application is created on first use, so each test sets the setting before it starts.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CrashReportingTest {
    /**
     * get: puts the Rule annotation on the property's getter, which is where JUnit looks for a
     * rule on a Kotlin property.
     */
    @get:Rule
    val server = BackendRule()

    /** Starts the application and makes the subscription storage, whose encrypted preferences fail here (no keystore). */
    private fun startAndMakeStorage() {
        val app = ApplicationProvider.getApplicationContext<DorvarenApplication>()
        // The FLAG_DEBUGGABLE check confirms this is a release build. The read of prefs that
        // follows is what builds the encrypted preferences and so triggers the failure.
        assertEquals("release flags", 0, app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        ((app.generatedComponent() as AppGraph).secureSubscriptionStorageProvider.get() as SecureSubscriptionStorage).prefs
        // Waits up to 10 s for queued events to be sent before the counts are read.
        Sentry.flush(10_000)
    }

    @Test
    fun theEncryptedPreferencesFailureReachesTheStandIn() {
        System.setProperty("dorvaren.sentryDsn", server.backend.sentryDsn())
        try {
            startAndMakeStorage()
            assertEquals(1, server.backend.sentryEventCount())
            assertTrue(server.backend.sentryExceptionTypes().toString(), "KeyStoreException" in server.backend.sentryExceptionTypes())
        } finally {
            Sentry.close()
            System.clearProperty("dorvaren.sentryDsn")
        }
    }

    @Test
    fun withoutTheSettingNothingIsSent() {
        startAndMakeStorage()
        assertFalse(Sentry.isEnabled())
        assertEquals(0, server.backend.sentryEventCount())
    }
}
