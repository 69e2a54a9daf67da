/*
 * Runs one editor export through the activity's exporter and reports the outcome. The saved
 * gallery Uri goes into outUriRef, which the caller reads afterwards. Any failure, returned or
 * thrown, is shown in the editor's error dialog on the UI thread. flagRef is passed only to the
 * export callbacks.
 */
package app.ui2

import android.net.Uri
import dorvaren.app.SubtitleItem
import dorvaren.app.VideoEditorActivity
import kotlin.jvm.internal.Ref

suspend fun exportTask(
    ctx: VideoEditorActivity,
    uri: Uri,
    subtitles: List<SubtitleItem>,
    quality: Quality,
    flagRef: Ref.BooleanRef,
    outUriRef: Ref.ObjectRef<Uri?>
) {
    android.util.Log.d("VideoEditor", "Launched coroutine for export")
    try {
        val videoInfo = ctx.videoDimensions ?: Pair(1920, 1080)
        // A zero or negative duration becomes 0, so the segments end at the latest subtitle end.
        val duration = ctx.videoDurationMs.takeIf { it > 0 } ?: 0L

        android.util.Log.d("VideoEditor", "Using cached video info - Dimensions: " +
                "${videoInfo.first}x${videoInfo.second}, Duration: ${duration}ms")

        // A missing videoExporter throws here, and the catch below reports it.
        val exporter = ctx.videoExporter!!
        val exportResult = exporter.exportToGallery(
            inputUri = uri,
            subtitles = subtitles,
            quality = quality,
            videoInfo = videoInfo,
            videoDuration = duration,
            ctx.createOutputPath(),
            callbacks = ExportCallbacks(ctx, flagRef, outUriRef)
        )

        exportResult.onSuccess { outputPath ->
            outUriRef.element = outputPath
            android.util.Log.d("VideoExport", "Export completed: $outputPath")
        }

        // The dialog is posted to the UI thread because the coroutine may be running on another
        // thread.
        exportResult.onFailure { error ->
            ctx.runOnUiThread{
                ctx.showExportError(error)
            }
        }

    }catch (e:Exception) {
        ctx.runOnUiThread{
            ctx.showExportError(e)
        }
    }
}
