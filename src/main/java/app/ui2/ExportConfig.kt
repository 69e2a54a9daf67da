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
) {
    /** The form VideoExporter.createSettings builds: hardware use, software forcing, audio rate. */
    constructor(
        outputPath: String,
        videoBitrate: Int,
        frameRate: Int,
        useHardware: Boolean,
        forceSoftware: Boolean,
        audioBitrateKbps: Int
    ) : this(outputPath, videoBitrate, frameRate, useHardware && !forceSoftware)
}
