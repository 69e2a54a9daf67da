package app.ui2

import app.upload.ProgressRequestBody
import kotlin.jvm.internal.Ref

/**
 * Sink wrapper that reports write progress back to the caller.
 */
class ProgressSink(
    delegate: x6.h_2,
    private val counter: Ref.LongRef,
    private val progressListener: ProgressRequestBody,
    private val totalSize: Long,
) : x6.m_2(
        delegate,
    ) {
    override fun A(
        source: x6.g_2,
        byteCount: Long,
    ) {
        super.A(source, byteCount)
        // Counted only after the delegate write returns. The shared counter accumulates a running
        // total across every write.
        counter.element += byteCount
        progressListener.onProgress(counter.element, totalSize)
    }
}
