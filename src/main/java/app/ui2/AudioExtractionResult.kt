/*
 * Result of an audio extraction: success, output path or error, duration and format.
 */
package app.ui2

data class AudioExtractionResult(
    val success: Boolean,
    val audioFilePath: String? = null,
    val errorMessage: String? = null,
    val durationMs: Long = 0,
    val sampleRate: Int = 0,
    val channelCount: Int = 0
)
