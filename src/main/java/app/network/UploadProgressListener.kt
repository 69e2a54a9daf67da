/*
 * Keeps only the last percent it reported, so byte counts that fall within the same percent send
 * nothing.
 */
package app.network

/**
 * Turns the upload's bytes into the status the editor shows ("Preparing Video... N%"), once per
 * whole percent.
 */
class UploadProgressListener(private val onProgress: ((String) -> Unit)?) {
    private var lastPercent = -1

    fun onProgress(bytesWritten: Long, totalBytes: Long) {
        // An unknown or zero total, such as a content length of -1, reports nothing.
        if (totalBytes <= 0) return
        // For example, 512 of 2048 bytes gives 25; any overshoot is held at 100.
        val percent = (bytesWritten * 100 / totalBytes).toInt().coerceIn(0, 100)
        if (percent == lastPercent) return
        lastPercent = percent
        onProgress?.invoke("Preparing Video... $percent%")
    }
}
