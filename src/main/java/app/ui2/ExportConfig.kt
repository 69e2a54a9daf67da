package app.ui2

/**
 * Settings for a video export.
 */
data class ExportConfig(
    val outputPath: String,
    val videoBitrate: Int,
    val frameRate: Int,
    val useHardwareAcceleration: Boolean,
    val useAdvancedKaraoke: Boolean = false,
    val outputMimeType: String = "video/avc",
)
