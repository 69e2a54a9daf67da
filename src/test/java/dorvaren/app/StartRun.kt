/*
 * Walks the app from its launcher activity under Robolectric, against a local Backend server.
 * StartRunner picks the graphics mode before any configuration is read, and the companion starts
 * the server and publishes its address and crash-report DSN as system properties. start then
 * builds each activity, follows it until it starts another one, and takes a screenshot of it. The
 * walk stops after eight screens, when a screen starts nothing in time, or on any error. The
 * finally block flushes crash reports, stops the server and prints the screens reached and the
 * reports received.
 */
package dorvaren.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import io.sentry.Sentry
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start command (not part of the test run): starts the backend stand-in, runs the
 * manifest's launcher activity with the real application class, follows each screen the app opens
 * and saves a screenshot of each under target/screenshots. Crash reports go to the stand-in too,
 * and the run prints what arrived. Screenshots need Robolectric's native
 * runtime; where it has no build for this machine the run goes on without them and says so.
 */
class StartRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    companion object {
        /**
         * Reduces os.name to mac, windows or linux, and maps os.arch amd64 to x86_64 and arm64 to
         * aarch64. For example, amd64 on Linux gives linux/x86_64.
         */
        private val os = System.getProperty("os.name").lowercase().let { if ("mac" in it) "mac" else if ("win" in it) "windows" else "linux" }
        private val arch = System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else if (it == "arm64") "aarch64" else it }
        val platform = "$os/$arch"
        /**
         * True when a native/<platform>/ directory is on the runner's classpath. This decides the
         * graphics mode below and whether screenshots are taken.
         */
        val nativeRuntime = StartRunner::class.java.classLoader.getResource("native/$platform/") != null

        // Read when the runner works out each test's configuration, so set before it is built.
        init {
            // screenshot() checks this same property and does nothing in LEGACY mode.
            System.setProperty("robolectric.graphicsMode", if (nativeRuntime) "NATIVE" else "LEGACY")
        }
    }
}

/**
 * w360dp-h640dp at xhdpi, two pixels per dp, makes a 720 × 1280 px screen.
 */
@RunWith(StartRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartRun {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val shots = File("target/screenshots").apply { mkdirs() }
    /**
     * Read from the property StartRunner set, so it matches the mode the runner chose.
     */
    private val native = System.getProperty("robolectric.graphicsMode") == "NATIVE"

    /** Runs the screen with the clock following real time until it opens another one, or for `settle`. */
    private fun follow(activity: Activity, settle: Duration): Intent? {
        // Alternates 20 ms of looper time with 20 ms of real sleep, so posted callbacks and
        // background work both advance. The first started intent ends the wait early.
        val end = System.currentTimeMillis() + settle.toMillis()
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(20))
            // nextStartedActivity consumes the intent, so each launch is seen once.
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun screenshot(activity: Activity, index: Int) {
        if (!native) return
        val decor = activity.window.decorView
        // Sized from the laid-out decor view. draw renders the whole window hierarchy into the
        // bitmap.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File(shots, "$index-${activity.javaClass.simpleName}.png")
        // PNG is lossless, so the quality of 100 has no effect. Each name pairs the step number
        // with the screen, e.g. 1-SplashActivity.png.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screenshot ${file.path}")
    }

    companion object {
        private lateinit var backend: Backend

        /** Before the application (and its graph, which reads the backend address) is created. */
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // dorvaren.backend.config names another config file; without it the server's default
            // config is used.
            val config = System.getProperty("dorvaren.backend.config")?.let { Paths.get(it) } ?: Backend.DEFAULT_CONFIG
            backend = Backend(config)
            System.setProperty("dorvaren.baseUrl", backend.baseUrl())
            // The DSN sends crash reports to the same server, so they can be counted at the end.
            System.setProperty("dorvaren.sentryDsn", backend.sentryDsn())
            println("[start] backend stand-in at ${backend.baseUrl()} answering with $config")
            println("[start] crash reports (Sentry DSN) to ${backend.sentryDsn()}")
        }
    }

    @Test
    fun start() {
        if (!native) println("[start] Robolectric's native runtime has no build for ${StartRunner.platform}: running without screenshots")
        val reached = mutableListOf<String>()
        try {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            // Starts from the manifest's launcher entry.
            var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // At most eight screens, so a loop between screens cannot run forever.
            while (intent != null && reached.size < 8) {
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(intent.component!!.className) as Class<out Activity>
                val activity = Robolectric.buildActivity(screen, intent).setup().get()
                reached += screen.simpleName
                // The first screen gets 15 s and later ones 3 s. A null from follow ends the loop.
                intent = follow(activity, Duration.ofSeconds(if (reached.size == 1) 15 else 3))
                // Taken after follow returns, so it shows the screen as it was when it started the
                // next one or timed out. reached.size is this screen's 1-based step.
                screenshot(activity, reached.size)
            }
        } catch (e: ClassNotFoundException) {
            println("[start] stopped: ${e.message} is not in the build yet")
        } catch (e: Throwable) {
            println("[start] stopped: $e")
            e.printStackTrace()
        } finally {
            // Waits up to 10 s for queued crash reports to be sent before the server stops.
            Sentry.flush(10_000)
            backend.stop()
            println("[start] screens reached: ${reached.joinToString(" -> ")}")
            println("[start] crash reports received: ${backend.sentryEventCount()} ${backend.sentryExceptionTypes()}")
        }
    }
}
