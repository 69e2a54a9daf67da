package app.ui2

/**
 * Runs exportVideo, passing 3 when the device capabilities flag is set and 2 otherwise
 */
suspend fun VideoExporter.applyTemplateContinuation(
    fontUri: android.net.Uri,
    allSubtitles: List<dorvaren.app.SubtitleItem>,
    effectConfigs: ExportConfig,
    containerSize: Pair<Int, Int>,
    playNow: Long,
    callback: ExportCallbacks
): Any? = exportVideo(
    fontUri,
    allSubtitles,
    effectConfigs,
    containerSize,
    playNow,
    callback,
    if (deviceCapabilities.isHighEnd) 3 else 2,
    0
)
