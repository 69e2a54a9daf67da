package app.export

import android.content.Context
import android.net.Uri
import app.ui2.VideoDurationJob

/**
 * MainActivity's reader of a picked video's metadata (its videoDurationChecker): the duration in
 * whole seconds, through VideoDurationJob.
 */
class VideoExporter(val context: Context, private val kind: Int) {
    fun fetchMetadata(uri: Uri): Result<Long> = VideoDurationJob(this, uri).run()
}
