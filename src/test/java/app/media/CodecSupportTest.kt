package app.media

import app.ui2.ExportConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodecSupportTest {
    @Test
    fun bigVideosAreScaledIntoTheEncoderLimitsAndLowEndDevicesCapped() {
        // No encoder is listed here, so the defaults (8 Mbps, 30 fps, 1920x1080, software) apply.
        val codecs = CodecSupport()
        assertTrue(codecs.needsSoftwareFallback)
        val scaled = codecs.scaleConfig(ExportConfig("out.mp4", 10_000_000, 60, true), 3840 to 2160)
        assertEquals(ExportConfig("out.mp4", 2_500_000, 30, false, outputMimeType = "video/avc"), scaled)
        // A video within the limits keeps its size; its bitrate is still capped at the encoder's.
        assertEquals(8_000_000, codecs.scaleConfig(ExportConfig("o", 10_000_000, 24, true), 1280 to 720).videoBitrate)

        codecs.lowestQuality = true
        val low = codecs.getEncoderLimits()
        assertEquals(listOf(3_000_000, 24, 1280, 720), listOf(low.maxBitrate, low.maxFrameRate, low.maxWidth, low.maxHeight))
    }
}
