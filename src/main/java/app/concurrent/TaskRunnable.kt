/*
 * One Runnable that does one of three jobs, chosen by kind. It can poll a media3 Transformer's
 * export progress, capture session-replay frames on the main thread at the configured rate, or
 * finish an export by checking the output file and resuming a coroutine. Its untyped fields are
 * cast inside each branch, so the creator must fill each slot with the type that branch expects.
 * The polling and capture loops go on by reposting this same instance on a Handler.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // the replay recorder is internal to Sentry

package app.concurrent

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import app.bridge.MainThreadHandler
import kotlinx.coroutines.CancellableContinuation
import app.ui2.ExportCallbacks
import app.ui2.ProgressUpdateTask
import app.ui2.VideoExporter
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.android.replay.ScreenshotRecorder
import io.sentry.android.replay.ScreenshotRecorderConfig
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class TaskRunnable : Runnable {
    /**
     * Slots by kind: subject is the Transformer, SentryOptions or output path; helper is the
     * ProgressHolder, MainThreadHandler or ExportCallbacks; holder is the FloatRef,
     * ScreenshotRecorder or VideoExporter.
     */
    val subject: Any?
    val helper: Any?
    var holder: Any?
    var callback: Any?
    val state: Any?

    /**
     * 1 = session replay frame capture,
     * 2 = export progress polling, any other value = export completion callback.
     */
    val kind: Int

    /**
     * Nothing is checked here; a wrong type shows up as a ClassCastException only when run
     * executes.
     */
    constructor(
        subject: Any?,
        helper: Any?,
        holder: Any?,
        callback: Any?,
        state: Any?,
        kind: Int
    ) {
        this.kind = kind
        this.subject = subject
        this.helper = helper
        this.holder = holder
        this.callback = callback
        this.state = state
    }

    /**
     * Recording counts as running from the start; holder and callback stay null until set, so no
     * frame is captured and the rate defaults to 1 fps.
     */
    constructor(
        subject: SentryOptions,
        helper: MainThreadHandler
    ) {
        this.subject = subject
        this.helper = helper
        holder = null
        callback = null
        state = AtomicBoolean(true)
        kind = 1
    }

    override fun run() {
        when (kind) {
            2 -> { // Export progress polling
                val progressHolder = helper as ProgressHolder
                val handler = state as Handler
                var rawProgress = try {
                    val transformer = subject as Transformer
                    val progressState = transformer.getProgress(progressHolder)
                    // Before the export starts, it retries after 120 ms without touching the
                    // stored progress or the UI.
                    if (progressState == Transformer.PROGRESS_STATE_NOT_STARTED) {
                        handler.postDelayed(this, 120)
                        return
                    }
                    // Clamped to the percent range, so a report of 130 becomes 100, while NaN
                    // passes through unchanged.
                    progressHolder.progress.toFloat().coerceIn(0.0f, 100.0f)
                } catch (sdkError: Throwable) {
                    Sentry.captureException(sdkError)
                    handler.removeCallbacks(this)
                    return
                }
                val lastProgress = holder as Ref.FloatRef
                try {
                    // The negated comparison also catches NaN. For 0 or NaN, the display creeps up
                    // from the last value, e.g. 40 becomes 41, but never past 98.
                    if (!(rawProgress > 0.0f)) {
                        rawProgress = (lastProgress.element + 1.0f).coerceAtMost(98.0f)
                    }
                    lastProgress.element = rawProgress
                    // Labels follow the thresholds, e.g. 42 shows "Processing segments…" and 96
                    // shows "Writing file…".
                    val statusText = when {
                        rawProgress < 10.0f -> "Preparing…"
                        rawProgress < 50.0f -> "Processing segments…"
                        rawProgress < 85.0f -> "Encoding…"
                        rawProgress < 95.0f -> "Finalizing…"
                        else -> "Writing file…"
                    }
                    val progressNotifier = callback as ExportCallbacks?
                    if (progressNotifier is ExportCallbacks) {
                        progressNotifier.showStatus(statusText, rawProgress)
                    } else if (progressNotifier != null) {
                        val mainActivity = progressNotifier.activity
                        mainActivity.runOnUiThread(ProgressUpdateTask(rawProgress, mainActivity, 1))
                    }
                    // Synthetic progress stops at 98, so an export stuck at zero is polled every
                    // 800 ms instead of every 300 ms.
                    val delay = if (lastProgress.element < 98.0f) 300L else 800L
                    handler.postDelayed(this, delay)
                } catch (exportError: Throwable) {
                    Sentry.captureException(exportError)
                    handler.removeCallbacks(this)
                }
            }
            1 -> { // SessionReplay frame capture
                val options = subject as SentryOptions
                // A cleared flag returns without reposting, which is what stops the capture loop.
                if (!(state as AtomicBoolean).get()) {
                    if (options.sessionReplay.isDebug) {
                        options.logger.log(SentryLevel.DEBUG, "Not capturing frames, recording is not running.")
                    }
                    return
                }
                try {
                    if (options.sessionReplay.isDebug) {
                        options.logger.log(SentryLevel.DEBUG, "Capturing a frame.")
                    }
                    (holder as ScreenshotRecorder?)?.capture()
                } catch (frameError: Throwable) {
                    options.logger.log(SentryLevel.ERROR, "Failed to capture a frame", frameError)
                }
                if (options.sessionReplay.isDebug) {
                    options.logger.log(SentryLevel.DEBUG, "Posting the capture runnable again, frame rate is ${(callback as ScreenshotRecorderConfig?)?.frameRate ?: 1} fps.")
                }
                // Integer division gives the delay in milliseconds, e.g. 3 fps gives 333 ms and
                // the default 1 fps gives 1000 ms.
                val frameDelay = 1000 / ((callback as ScreenshotRecorderConfig?)?.frameRate ?: 1)
                val mainHandler = helper as MainThreadHandler
                // postDelayed returns false when the main looper is quitting; the loop then ends
                // after this warning.
                if (!mainHandler.handler.postDelayed(this, frameDelay.toLong())) {
                    options.logger.log(SentryLevel.WARNING, "Failed to post the capture runnable, main looper is shutting down.")
                }
            }
            else -> { // VideoExporter completion callback
                val outputPath: File = File(subject as String)
                // Success requires the file to exist and have a non-zero length; an empty file
                // takes the failure path.
                if (outputPath.exists() && outputPath.length() > 0L) {
                    val progressNotifier: ExportCallbacks? = helper as ExportCallbacks?
                    if (progressNotifier is ExportCallbacks) {
                        progressNotifier.showStatus("Export completed", 100.0f)
                    } else if (progressNotifier != null) {
                        val mainActivity = progressNotifier.activity
                        mainActivity.runOnUiThread(ProgressUpdateTask(100.0f, mainActivity, 1))
                    }
                    val videoExporter = holder as VideoExporter
                    // Clears the transformer and every pending progress callback, so polling stops
                    // before the caller resumes.
                    videoExporter.transformer = null
                    videoExporter.progressHandler.removeCallbacksAndMessages(null)
                    val result = callback as CancellableContinuation<ExportResult>
                    val exportResult = state as ExportResult
                    // Completes the suspended export with the ExportResult passed in through
                    // state.
                    result.resumeWith(Result.success(exportResult))
                } else {
                    SentryLogcatAdapter.e("VideoExport", "Export file not found: ${subject as String}")
                    val videoExporter = holder as VideoExporter
                    videoExporter.transformer = null
                    val result = callback as CancellableContinuation<ExportResult>
                    // The awaiting coroutine receives this IllegalStateException, naming the
                    // missing path.
                    result.resumeWith(Result.failure(IllegalStateException("Export file not created: ${subject as String}")))
                }
            }
        }
    }
}
