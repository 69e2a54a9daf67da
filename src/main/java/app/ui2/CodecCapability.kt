/*
 * Holds one codec's encoder availability and its size, bitrate and frame-rate limits.
 */
package app.ui2

data class CodecCapability(
    val mimeType: String,
    val hasHardwareEncoder: Boolean,
    val hasSoftwareEncoder: Boolean,
    val maxBitrate: Int,
    val maxFrameRate: Int,
    val maxWidth: Int,
    val maxHeight: Int
) {
    /**
     * Returns a copy with both caps replaced, leaving the receiver unchanged.
     */
    fun withLimits(maxBitrate: Int, maxFrameRate: Int): CodecCapability {
        return copy(maxBitrate = maxBitrate, maxFrameRate = maxFrameRate)
    }
}
