/*
 * Copies a finished video into the shared gallery and returns the outcome as a Result instead of
 * throwing. The destination call depends on the Android version, and the source file is deleted
 * only after that call has returned a Uri.
 */
package app.ui2

import android.net.Uri
import android.os.Build
import app.export.VideoExporter
import app.export.saveToMediaStore
import app.export.saveToMovies
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GallerySaver(
    private val exporter: VideoExporter,
    private val sourcePath: String,
    private val fileName: String?,
) {
    suspend fun save(): Result<Uri> {
        return try {
            val sourceFile = File(sourcePath)
            if (!sourceFile.exists()) {
                throw Exception("Source file does not exist: $sourcePath")
            }
            // Without a given name, a name with a yyyyMMdd_HHmmss timestamp is built, so two saves
            // in the same second get the same name.
            val name =
                fileName
                    ?: "dorvaren_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.mp4"
            val uri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    exporter.saveToMediaStore(sourceFile, name)
                } else {
                    exporter.saveToMovies(sourceFile, name)
                }
            // Clean up only after a successful save.
            sourceFile.delete()
            Result.success(uri)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
