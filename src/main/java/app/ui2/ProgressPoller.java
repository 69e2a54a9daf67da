/*
 * Polls a running media3 Transformer on a Handler and reports progress to the export callbacks.
 * run reposts itself after each poll, so once it is posted it keeps polling until it is removed.
 * On any error it removes itself, clears the exporter's transformer and resumes the waiting
 * coroutine with that failure.
 */
package app.ui2;

import android.app.Activity;
import android.os.Handler;

import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

public final class ProgressPoller implements Runnable {
    public final kotlinx.coroutines.CancellableContinuation continuation;
    public final VideoExporter exporter;
    public final ExportCallbacks callback;
    public final Handler handler;
    public final ProgressHolder progressHolder;
    public final Transformer transformer;

    public ProgressPoller(Transformer transformer, ProgressHolder progressHolder, ExportCallbacks exportCallbacks, Handler handler, VideoExporter videoExporter, kotlinx.coroutines.CancellableContinuation continuation) {
        this.transformer = transformer;
        this.progressHolder = progressHolder;
        this.callback = exportCallbacks;
        this.handler = handler;
        this.exporter = videoExporter;
        this.continuation = continuation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ProgressHolder progressHolder = this.progressHolder;
        Handler handler = this.handler;
        try {
            Transformer transformer = this.transformer;
            // Reports progress every 500 ms; before a progress state is known it polls again sooner
            if (transformer.getProgress(progressHolder) != Transformer.PROGRESS_STATE_NOT_STARTED) {
                // Progress is clamped to 0..100 as a float, so a reading of 104 becomes 100.0f.
                float percent = kotlin.ranges.RangesKt.coerceIn((float) progressHolder.progress, 0.0f, 100.0f);
                // The thresholds pick the label: 3 gives Initializing…, 42 gives Applying effects…
                // and 96 gives Saving video….
                String status = percent < 5.0f ? "Initializing…" : percent < 30.0f ? "Processing video…" : percent < 70.0f ? "Applying effects…" : percent < 95.0f ? "Finalizing…" : "Saving video…";
                ExportCallbacks exportCallbacks = this.callback;
                // A null callback gets nothing, but the next poll is still scheduled.
                if (exportCallbacks instanceof ExportCallbacks) {
                    exportCallbacks.showStatus(status, percent);
                } else if (exportCallbacks != null) {
                    Activity activity = exportCallbacks.activity;
                    activity.runOnUiThread(new ProgressUpdateTask(percent, activity, 1));
                }
                handler.postDelayed(this, 500L);
            } else {
                handler.postDelayed(this, 120L);
            }
        } catch (Throwable error) {
            io.sentry.Sentry.captureException(error);
            handler.removeCallbacks(this);
            this.exporter.transformer = null;
            this.continuation.resumeWith(kotlin.ResultKt.createFailure(error));
        }
    }
}
