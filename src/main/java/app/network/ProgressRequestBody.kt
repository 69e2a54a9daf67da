/*
 * Wraps another RequestBody so that writing it is counted. Type and length come from the delegate,
 * and writeTo sends the delegate's bytes through a counting sink that reports to the listener.
 */
package app.network

import app.ui2.ProgressSink
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

/** The upload's file part, reporting to [listener] as its bytes are written through ProgressSink. */
class ProgressRequestBody(
    private val delegate: RequestBody,
    private val listener: UploadProgressListener
) : RequestBody() {
    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // Each call builds a new byte counter, so a retried write counts again from zero.
        val counting = ProgressSink(sink, Ref.LongRef(), listener, contentLength()).buffer()
        delegate.writeTo(counting)
        // The flush pushes the buffered tail into the counting sink, so the final bytes are
        // counted and reported.
        counting.flush()
    }
}
