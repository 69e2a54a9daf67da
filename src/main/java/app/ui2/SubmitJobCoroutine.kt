package app.ui2

import app.export.VideoExporter

class SubmitJobCoroutine(
    private val service: VideoExporter,
    private val firstArg: String,
    private val secondArg: String,
) {
    /**
     * Passes both stored arguments in order; the result is left untyped.
     */
    suspend fun run(): Any? = service.fetchFile(firstArg, secondArg)
}
