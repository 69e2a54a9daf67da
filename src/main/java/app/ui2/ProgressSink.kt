/*
 * Forwards each write to the wrapped sink, then adds its byte count to a shared counter and
 * reports the running total against totalSize.
 */
package app.ui2

import app.network.UploadProgressListener
import kotlin.jvm.internal.Ref

/**
 * Sink wrapper that reports write progress back to the caller.
 */
class ProgressSink(
    delegate: okio.Sink,
    private val counter: Ref.LongRef,
    private val progressListener: UploadProgressListener,
    private val totalSize: Long,
) : okio.ForwardingSink(
        delegate,
    ) {
    override fun write(
        source: okio.Buffer,
        byteCount: Long,
    ) {
        super.write(source, byteCount)
        // Counting after the write means a write that throws is never reported.
        counter.element += byteCount
        progressListener.onProgress(counter.element, totalSize)
    }
}
