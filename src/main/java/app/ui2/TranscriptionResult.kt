/*
 * Holds a transcription outcome: a success flag, optional subtitles and error message, and whether
 * a paywall is needed.
 */
package app.ui2

data class TranscriptionResult(
    val success: Boolean,
    val subtitles: List<dorvaren.app.SubtitleItem>? = null,
    val errorMessage: String? = null,
    val paywallRequired: Boolean = false,
)
