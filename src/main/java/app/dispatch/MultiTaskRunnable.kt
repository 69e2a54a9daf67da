package app.dispatch

import android.app.job.JobParameters
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LongSparseArray
import android.view.Choreographer
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.ProcessLifecycleOwner
import app.concurrent.SerialExecutor
import app.fonts.TypefaceCallback
import app.io.FileTree
import app.payload.Envelope
import app.sparse.SparseArrayDispatch
import app.sparse.SparseArrayTarget
import app.text.MultiTaskFunction
import app.ui2.TimeSegmentStatus
import app.ui2.WelcomeActivityAction
import app.util.TimestampFormat
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import io.sentry.SpotlightIntegration
import io.sentry.T_2
import io.sentry.W1_2
import io.sentry.a0_2
import io.sentry.android.core.AnrIntegration
import io.sentry.android.core.C_2
import io.sentry.android.core.D_2
import io.sentry.android.core.E_2
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.r_2
import io.sentry.d0_2
import io.sentry.ndk.NativeScope
import io.sentry.q2_2
import io.sentry.u1_2
import io.sentry.util.g_2
import io.sentry.v1_2
import io.sentry.z1_2
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Random
import java.util.zip.GZIPOutputStream
import dorvaren.app.SplashActivity
import dorvaren.app.VideoEditorActivity
import dorvaren.app.WelcomeActivity

/** Runs one of several small tasks, picked by [kind], on [first] and [second]. */
class MultiTaskRunnable(val kind: Int, val first: Any?, val second: Any?) : Runnable {

    /**
     * This creates kind 4, with v1_2.a as first and the options as second, matching the kind 4
     * branch that reads the flush timeout from second.
     */
    constructor(options: q2_2) : this(4, v1_2.a, options)

    /**
     * This creates kind 13, with the recorder as first and the view hierarchy as second.
     */
    constructor(recorder: r_2, viewHierarchy: io.sentry.android.replay.viewhierarchy.f_2, view: View) : this(13, recorder, viewHierarchy)

    override fun run() {
        // The kind picks the branch. Any value outside 0 to 27 falls through to the typeface
        // callback. If first or second does not match the types a branch expects, its casts throw
        // ClassCastException.
        when (kind) {
            0 -> {
                val handler = if (Build.VERSION.SDK_INT >= 28) AsyncHandlerFactory.create(Looper.getMainLooper()) else Handler(Looper.getMainLooper())
                // Runs after a random delay of 5 to 6 seconds.
                handler.postDelayed(ContextTask(second as Context, 0), (Random().nextInt(Math.max(1000, 1)) + 5000).toLong())
            }
            1 -> {
                val command = first as Runnable
                val executor = second as SerialExecutor
                // The finally block always advances the serial queue, even when the command
                // throws, so one failing task cannot stall the tasks queued behind it. The
                // exception still propagates after scheduleNext runs.
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            2 -> {
                (first as io.sentry.o_2).e(second as io.sentry.j0_2)
            }
            3 -> {
                val shutdownTimeoutMillis = (first as u1_2).j().shutdownTimeoutMillis
                (second as d0_2).b(shutdownTimeoutMillis)
            }
            4 -> {
                val flushTimeoutMillis = (second as q2_2).flushTimeoutMillis
                (first as a0_2).b(flushTimeoutMillis)
            }
            5 -> {
                val envelope = second as Envelope
                val spotlight = first as SpotlightIntegration
                try {
                    // Without options, nothing is sent. The exception is caught below and only
                    // logged.
                    val options = spotlight.a
                        ?: throw IllegalArgumentException("SentryOptions are required to send envelopes.")
                    // If no connection URL is configured, this falls back to a fixed local stream
                    // endpoint. g_2.a chooses which of the two hosts is used.
                    val url: String = options.spotlightConnectionUrl
                        ?: if (g_2.a) "http://10.0.2.2:8969/stream" else "http://localhost:8969/stream"
                    val connection = SpotlightIntegration.h(url)
                    try {
                        // The inner use closes the GZIP stream first, which writes the gzip
                        // trailer before the connection stream is closed by the outer use.
                        connection.outputStream.use { outputStream ->
                            GZIPOutputStream(outputStream).use { stream ->
                                options.serializer.a(envelope, stream)
                            }
                        }
                    } catch (e: Throwable) {
                        spotlight.b.g(W1_2.ERROR, "An exception occurred while submitting the envelope to the Sentry server.", e)
                    } finally {
                        // The response code is read and logged whether or not writing the envelope
                        // succeeded. Anything thrown from here reaches the outer catch and is
                        // logged with the connection-creation message.
                        val responseCode = connection.responseCode
                        spotlight.b.k(W1_2.DEBUG, "Envelope sent to spotlight: %d", responseCode)
                        SpotlightIntegration.e(connection)
                    }
                } catch (e: Exception) {
                    spotlight.b.g(W1_2.ERROR, "An exception occurred while creating the connection to spotlight.", e)
                }
            }
            6 -> {
                val watchDog = first as io.sentry.android.core.a_2
                val timeProvider = second as io.sentry.transport.f_2
                // The current time is stored before the flag is cleared.
                watchDog.h = timeProvider.currentTimeMillis
                watchDog.i.set(false)
            }
            7 -> {
                val options = second as SentryAndroidOptions
                val integration = first as AnrIntegration
                integration.c.a().use {
                    // The flag check and the call run inside the resource returned by c.a(). That
                    // resource is closed even if e throws.
                    if (!integration.b) {
                        integration.e(options)
                    }
                }
            }
            8 -> {
                val integration = first as D_2
                integration.h(second as T_2)
            }
            9 -> {
                (second as C_2?)?.let {
                    ProcessLifecycleOwner.i.f.c(it)
                }
            }
            10 -> {
                val collector = first as io.sentry.android.core.internal.util.o_2
                try {
                    // Choreographer.getInstance throws on a thread without a Looper. When that
                    // happens, j keeps its previous value and the error is logged.
                    collector.j = Choreographer.getInstance()
                } catch (e: Throwable) {
                    (second as T_2).g(
                        W1_2.ERROR,
                        "Error retrieving Choreographer instance. Slow and frozen frames will not be reported.",
                        e
                    )
                }
            }
            11 -> {
                val scopeObserver = first as io.sentry.android.ndk.b_2
                val options = scopeObserver.a
                val breadcrumb = second as io.sentry.e_2
                // Locale.ROOT keeps the level name independent of the device locale, for example
                // under Turkish casing rules. level is null when the breadcrumb has none.
                val level = breadcrumb.i?.name?.lowercase(Locale.ROOT)
                val timestamp = TimestampFormat.format(breadcrumb.a())
                var data: String? = null
                try {
                    // An empty data map is sent as null. If serialization fails, the breadcrumb is
                    // still added, with null data.
                    data = if (breadcrumb.f.isEmpty()) null else options.serializer.d(breadcrumb.f)
                } catch (e: Throwable) {
                    options.logger.d(W1_2.ERROR, e, "Breadcrumb data is not serializable.")
                }
                NativeScope.nativeAddBreadcrumb(level, breadcrumb.d, breadcrumb.g, breadcrumb.e, timestamp, data)
            }
            12 -> {
                val trace = second as io.sentry.E2
                val traceId = trace.a.toString()
                val spanId = trace.b.toString()
                NativeScope.nativeSetTrace(traceId, spanId)
            }
            13 -> {
                val recorder = first as r_2
                val viewHierarchy = second as io.sentry.android.replay.viewhierarchy.f_2
                val list = ArrayList<Any>()
                val bitmap = recorder.i
                // Drawing goes straight into recorder.i, transformed by the recorder's matrix.
                val canvas = Canvas(bitmap)
                canvas.setMatrix(recorder.k.value as Matrix)
                viewHierarchy.a(MultiTaskFunction(recorder, list, canvas, 11))
                recorder.e?.let { callback ->
                    (callback as ReplayIntegration).G(bitmap)
                }

                // The flags change only after the hierarchy has been drawn into the bitmap and the
                // bitmap has been handed to the callback.
                recorder.n.set(true)
                recorder.l.set(false)
            }
            14 -> {
                val strategy: io.sentry.android.replay.capture.e_2 = second as io.sentry.android.replay.capture.h_2
                // The directory is deleted before l(-1) is called.
                FileTree.deleteRecursively(first as File)
                strategy.l(-1)
            }
            15 -> {
                val breadcrumb = second as io.sentry.e_2
                val scopeObserver = first as io.sentry.cache.f_2
                try {
                    (scopeObserver.b.a() as io.sentry.cache.tape.d_2).r(breadcrumb)
                } catch (e: IOException) {
                    scopeObserver.a.logger.g(W1_2.ERROR, "Failed to add breadcrumb to file queue", e)
                }
            }
            16 -> {
                io.sentry.cache.a_2.d(
                    (first as io.sentry.cache.f_2).a,
                    second as io.sentry.protocol.c_2,
                    ".scope-cache",
                    "contexts.json"
                )
            }
            17 -> {
                io.sentry.cache.a_2.d(
                    (first as io.sentry.cache.f_2).a,
                    second as io.sentry.protocol.t_2,
                    ".scope-cache",
                    "replay.json"
                )
            }
            18 -> {
                val scopeObserver = first as io.sentry.cache.f_2
                val transaction = second as String?
                if (transaction == null) {
                    scopeObserver.a("transaction.json")
                } else {
                    io.sentry.cache.a_2.d(scopeObserver.a, transaction, ".scope-cache", "transaction.json")
                }
            }
            19 -> {
                val scopeObserver = first as io.sentry.cache.f_2
                val runnable = second as Runnable
                // All Throwables are caught, so a failing serialization task is logged and never
                // propagates to the caller.
                try {
                    runnable.run()
                } catch (e: Throwable) {
                    scopeObserver.a.logger.g(W1_2.ERROR, "Serialization task failed", e)
                }
            }
            // This is the same queue-advancing pattern as kind 1, but here the executor is in
            // first and the Runnable is in second.
            20 -> {
                try {
                    (second as Runnable).run()
                } finally {
                    (first as SerialExecutor).scheduleNext()
                }
            }

            21 -> {
                SparseArrayDispatch.dispatch(first as SparseArrayTarget, second as LongSparseArray<*>)
            }
            22 -> {
                val activity = first as SplashActivity
                val status = second as String
                activity.loadingStatus.text = status
            }
            23 -> {
                val scrollView = first as ScrollView
                val layout = second as LinearLayout
                scrollView.visibility = View.GONE
                layout.visibility = View.VISIBLE
            }
            24 -> {
                val activity = first as VideoEditorActivity
                val newSegmentStatuses = second as List<TimeSegmentStatus>
                // The completed count is taken before and after replacing the list, for the log.
                // For example, 3 of 10 completed before and 5 after logs "3 -> 5 completed (10
                // total)".
                val oldCompleted = activity.segmentStatuses.count { it.isCompleted }
                activity.segmentStatuses = newSegmentStatuses // Update the status list
                val newCompleted = activity.segmentStatuses.count { it.isCompleted }
                Log.d(
                    "VideoEditor",
                    "Segment status update: $oldCompleted -> $newCompleted completed (${activity.segmentStatuses.size} total)"
                )
                activity.updateSegmentProgress()
            }
            25 -> {
                val activity = first as VideoEditorActivity

                // The error dialog is shown only while the activity is still alive. The export
                // state is reset in both branches.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.resetExportState()
                    val dialog = activity.exportDialog
                    val exception = second as Exception
                    // An exception without a message is shown as "Export failed".
                    dialog?.showError(exception.message ?: "Export failed", null, true)
                    E_2.e("VideoExport", "Export error", exception)
                    z1_2.a(exception)
                } else {
                    E_2.r("VideoEditor", "Cannot show error dialog - activity is not valid")
                    activity.resetExportState()
                }
            }
            26 -> {
                val activity = first as WelcomeActivity
                val fullText = second as String
                WelcomeActivity.startTypewriter(activity, fullText, WelcomeActivityAction(activity, 0))
            }
            27 -> {
                val service = first as JobInfoSchedulerService
                val jobParameters = second as JobParameters
                // Passing false tells JobScheduler not to reschedule this job.
                service.jobFinished(jobParameters, false)
            }

            else -> {
                (first as TypefaceCallback).onTypefaceReady(second as Typeface)
            }
        }
    }
}
