/*
 * Puts an exported video into the shared Movies collection in one of two ways. saveToMediaStore
 * inserts a pending MediaStore row, streams the file into it, then publishes it. saveToMovies
 * copies the file into the public folder and suspends until the media scanner reports it. Both use
 * the same subfolder and return a content URI for the saved video.
 */
package app.export

import android.content.ContentValues
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import app.ui2.MediaScanCompletionListener
import java.io.File
import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine

// The gallery side of VideoExporter, used by GallerySaver: the exported file is copied into the
// Dorvaren folder of the shared Movies collection.

/**
 * Android 10 and later: a MediaStore video entry in Movies/Dorvaren, kept pending while the file
 * is copied in. A failed copy removes the entry.
 */
fun VideoExporter.saveToMediaStore(file: File, name: String): Uri {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, name)
        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/Dorvaren")
        // While IS_PENDING is 1, other apps do not see the entry, so a half-copied video is never
        // listed.
        put(MediaStore.Video.Media.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException("Failed to create a gallery entry for $name")
    try {
        val output = resolver.openOutputStream(uri) ?: throw IOException("Failed to open $uri")
        // Both streams are closed by use even when the copy throws.
        output.use { out -> file.inputStream().use { it.copyTo(out) } }
        values.clear()
        // Clearing the flag after the copy publishes the finished file to the gallery.
        values.put(MediaStore.Video.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
    } catch (e: Exception) {
        resolver.delete(uri, null, null)
        // The error is rethrown after the cleanup, so callers still see the failure.
        throw e
    }
    return uri
}

/**
 * Before Android 10: a copy in the public Movies/Dorvaren folder, then a media scan so the gallery
 * lists it; the scan's content URI is returned.
 */
suspend fun VideoExporter.saveToMovies(file: File, name: String): Uri {
    @Suppress("DEPRECATION")
    val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Dorvaren")
    folder.mkdirs()
    // overwrite = true replaces an earlier export that has the same name.
    val target = file.copyTo(File(folder, name), overwrite = true)
    // Suspends until the scan completes; MediaScanCompletionListener receives the scan's result
    // and resumes the coroutine with it.
    return suspendCancellableCoroutine { continuation ->
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf("video/mp4"), MediaScanCompletionListener(continuation))
    }
}
