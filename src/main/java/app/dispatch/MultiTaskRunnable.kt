/*
 * Runs one small action per instance. The integer kind picks the action, and run casts the two
 * untyped arguments to the types that action expects. The actions hand off work on a serial
 * executor, shut down or flush Sentry, register a process lifecycle observer and pass trace ids to
 * native code. Others update splash, editor and welcome screens, finish a scheduler job or deliver
 * a font. Kind and argument types are never checked together when the object is built, so a wrong
 * pairing throws ClassCastException only when run executes.
 */
package app.dispatch

import android.app.job.JobParameters
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.ProcessLifecycleOwner
import app.concurrent.SerialExecutor
import androidx.core.content.res.ResourcesCompat.FontCallback
import app.ui2.TimeSegmentStatus
import app.ui2.WelcomeActivityAction
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import androidx.lifecycle.LifecycleObserver
import io.sentry.IScopes
import io.sentry.ISentryExecutorService
import io.sentry.ScopesAdapter
import io.sentry.SentryOptions
import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.ndk.NativeScope
import io.sentry.Sentry
import dorvaren.app.SplashActivity
import dorvaren.app.VideoEditorActivity
import dorvaren.app.WelcomeActivity

/** Runs one of several small tasks, picked by [kind], on [first] and [second]. */
class MultiTaskRunnable(val kind: Int, val first: Any?, val second: Any?) : Runnable {

    /**
     * This creates kind 4, with the ScopesAdapter as first and the options as second, matching the kind 4
     * branch that reads the flush timeout from second.
     */
    constructor(options: SentryOptions) : this(4, ScopesAdapter.getInstance(), options)


    /**
     * Each call reads first and second again and keeps no state of its own, so the same instance
     * can be run more than once.
     */
    override fun run() {
        when (kind) {
            1 -> {
                val command = first as Runnable
                val executor = second as SerialExecutor
                // The finally block calls scheduleNext even when the command throws, so one
                // failing task still lets the executor move on to its next queued task.
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            3 -> {
                // The timeout comes from the scopes' own options, whereas kind 4 reads its timeout
                // from the SentryOptions passed as second.
                val shutdownTimeoutMillis = (first as IScopes).options.shutdownTimeoutMillis
                (second as ISentryExecutorService).close(shutdownTimeoutMillis)
            }
            4 -> {
                val flushTimeoutMillis = (second as SentryOptions).flushTimeoutMillis
                (first as IScopes).flush(flushTimeoutMillis)
            }
            9 -> {
                (second as LifecycleObserver?)?.let {
                    ProcessLifecycleOwner.get().lifecycle.addObserver(it)
                }
            }
            12 -> {
                val trace = second as io.sentry.SpanContext
                // Both ids are turned into strings before the native call, which takes text rather
                // than the Sentry id objects.
                val traceId = trace.traceId.toString()
                val spanId = trace.spanId.toString()
                NativeScope.nativeSetTrace(traceId, spanId)
            }
            // Does the same work as kind 1, but with the roles of first and second swapped: here
            // first is the executor and second is the task.
            20 -> {
                try {
                    (second as Runnable).run()
                } finally {
                    (first as SerialExecutor).scheduleNext()
                }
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
                // Counting before and after the assignment lets the log show the change; for
                // example, 3 of 8 completed before and 5 after logs "3 -> 5 completed (8 total)".
                val oldCompleted = activity.segmentStatuses.count { it.isCompleted }
                activity.segmentStatuses = newSegmentStatuses // Update the status list
                val newCompleted = activity.segmentStatuses.count { it.isCompleted }
                Log.d(
                    "VideoEditor",
                    "Segment status update: $oldCompleted -> $newCompleted completed (${activity.segmentStatuses.size} total)"
                )
                activity.updateSegmentProgress(activity.segmentStatuses)
            }
            25 -> {
                val activity = first as VideoEditorActivity

                // Both branches call disableScreenWake, so the screen wake is released even when
                // the activity can no longer show a dialog.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.disableScreenWake()
                    val dialog = activity.exportProgressDialog
                    val exception = second as Exception
                    // If there is no dialog, nothing is shown, but the exception is still logged
                    // and sent to Sentry; a null message falls back to "Export failed".
                    dialog?.showErrorDialog(exception.message ?: "Export failed", null, true)
                    SentryLogcatAdapter.e("VideoExport", "Export error", exception)
                    Sentry.captureException(exception)
                } else {
                    SentryLogcatAdapter.w("VideoEditor", "Cannot show error dialog - activity is not valid")
                    activity.disableScreenWake()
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
                // Passing false tells the job scheduler that this job does not need to be
                // rescheduled.
                service.jobFinished(jobParameters, false)
            }

            else -> {
                (first as FontCallback).onFontRetrieved(second as Typeface)
            }
        }
    }
}
