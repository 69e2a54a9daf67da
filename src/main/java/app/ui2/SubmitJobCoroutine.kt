package app.ui2

import app.export.VideoExporter

class SubmitJobCoroutine(
    private val service: VideoExporter,
    private val source: String,
    private val fileName: String,
) {
    /**
     * Passes the source and file name in order; the result is left untyped.
     */
    suspend fun run(): Any? = service.fetchFile(source, fileName)
}
