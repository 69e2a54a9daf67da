/*
 * Resumes an export coroutine from a media3 Transformer. On success it waits 500 ms on the main
 * thread, forces progress to 1.0 and reports completion before resuming with the export id. On
 * failure it resumes with a RuntimeException that wraps the ExportException.
 */
package app.ui2

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class ExportResultListener(
    private val exportId: String,
    private val callbacks: ExportCallbacks?,
    private val continuation: CancellableContinuation<String>
) : Transformer.Listener {

    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // Notify completion
            callbacks?.onExportProgress(exportId, 1.0f)
            callbacks?.onExportCompleted(exportId, exportResult.durationMs)

            continuation.resume(exportId)
        }, 500L)
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException
    ) {
        // A message containing "muxer error" in any letter case is replaced by a hint to lower the
        // bitrate, and a null message becomes "Export failed"; the original exception stays
        // attached as the cause.
        continuation.resumeWithException(
            RuntimeException(
                // Special handling for muxer errors
                if (exportException.message?.contains("muxer error", ignoreCase = true) == true)
                    "Export failed (Muxer error). Try a lower bitrate or different device."
                else
                    (exportException.message ?: "Export failed"),
                exportException
            )
        )
    }
}
