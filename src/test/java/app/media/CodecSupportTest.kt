/*
 * Exercises CodecSupport against Robolectric's shadow codec list. With no encoder registered,
 * scaleConfig works against default limits. A 3840x2160 source at 10 Mbps comes out at 2.5 Mbps
 * and 30 fps with AVC output, while 1280x720 keeps its size and only has its bitrate capped.
 * Setting lowestQuality lowers getEncoderLimits to 3 Mbps, 24 fps and 1280x720. A second test
 * registers a 4K hardware HEVC encoder and a 352x288 software one and expects HEVC limits of
 * 1920x1080.
 */
package app.media

import android.media.MediaFormat
import app.ui2.ExportConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class CodecSupportTest {
    @Test
    fun bigVideosAreScaledIntoTheEncoderLimitsAndLowEndDevicesCapped() {
        // No encoder is listed here, so the defaults (8 Mbps, 30 fps, 1920x1080, software) apply.
        val codecs = CodecSupport()
        assertTrue(codecs.needsSoftwareFallback)
        // The fourth constructor argument goes from true to false in the result, which matches the
        // software fallback asserted just above.
        val scaled = codecs.scaleConfig(ExportConfig("out.mp4", 10_000_000, 60, true), 3840 to 2160)
        assertEquals(ExportConfig("out.mp4", 2_500_000, 30, false, outputMimeType = "video/avc"), scaled)
        // A video within the limits keeps its size; its bitrate is still capped at the encoder's.
        assertEquals(8_000_000, codecs.scaleConfig(ExportConfig("o", 10_000_000, 24, true), 1280 to 720).videoBitrate)

        // lowestQuality is mutable state that getEncoderLimits reads, so it is set before the call
        // rather than passed in.
        codecs.lowestQuality = true
        val low = codecs.getEncoderLimits()
        assertEquals(listOf(3_000_000, 24, 1280, 720), listOf(low.maxBitrate, low.maxFrameRate, low.maxWidth, low.maxHeight))
    }

    @Test
    fun aSmallSoftwareHevcEncoderDoesNotShrinkTheHardwareOnesLimits() {
        // Builds an encoder entry whose only capability is HEVC video with the given maximum size;
        // the hardware-accelerated and software-only flags are always opposite.
        fun hevcEncoder(name: String, hardware: Boolean, width: Int, height: Int) = MediaCodecInfoBuilder.newBuilder()
            .setName(name).setIsEncoder(true).setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 176, 144).apply {
                    setInteger(MediaFormat.KEY_MAX_WIDTH, width)
                    setInteger(MediaFormat.KEY_MAX_HEIGHT, height)
                })
                .setProfileLevels(emptyArray()).setColorFormats(intArrayOf(0x7f420888)).build())
            .build()
        ShadowMediaCodecList.addCodec(hevcEncoder("c2.vendor.hevc.encoder", true, 3840, 2160))
        // The software encoder is the smaller of the two; the expected 1920x1080 shows that its
        // 352x288 does not become the limit.
        ShadowMediaCodecList.addCodec(hevcEncoder("c2.android.hevc.encoder", false, 352, 288))

        val limits = CodecSupport().getEncoderLimits()
        assertEquals("video/hevc", limits.mimeType)
        assertEquals(1920 to 1080, limits.maxWidth to limits.maxHeight)
    }
}
