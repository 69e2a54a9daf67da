/*
 * Bridges a media3 Transformer export to a suspended coroutine. On completion it waits 300 ms on
 * the main thread, then cleans up the exporter, reports to the callbacks and resumes with the
 * export id. On error it clears the exporter's transformer and pending progress messages, then
 * resumes with the exception.
 */
package app.ui2

import android.util.Log
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class ExportProgressListener(
    private val exportId: String,
    private val callbacks: ExportCallbacks?,
    private val exporter: VideoExporter,
    private val continuation: CancellableContinuation<String>
) : Transformer.Listener {

    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        Log.d("VideoExport", "Export completed - cleaning up progress handlers")

        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            exporter.cleanup()
            callbacks?.onExportCompleted(exportId, exportResult.durationMs)
            continuation.resume(exportId)
        }, 300L)
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exception: ExportException
    ) {
        Log.d("VideoExport", "Export error - cleaning up progress handlers")

        // Only the transformer reference and the progress handler are cleared here, not
        // exporter.cleanup(), and no callback hears of the failure.
        exporter.transformer = null
        exporter.progressHandler.removeCallbacksAndMessages(null)

        continuation.resumeWithException(exception)
    }
}
