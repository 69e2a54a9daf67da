/*
 * Picks video encoder limits from the device's codec list and uses them to fit an export
 * configuration. queryCodecLimits scans the encoders for one MIME type, skips those
 * hasProblematicCodec rejects, classifies the rest with isHardwareCodec, and clamps built-in 1080p
 * defaults by the encoders' reported limits and the quality flags. getEncoderLimits runs that scan
 * for H.264 and HEVC and chooses one result, which scaleConfig and needsSoftwareFallback then use.
 * The two quality flags are mutable state read on every call, and each call builds a new codec
 * list, so the flags should be set before limits are requested.
 */
package app.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import app.ui2.CodecCapability
import app.ui2.ExportConfig
import io.sentry.android.core.SentryLogcatAdapter

class CodecSupport {
    /**
     * When set and lowestQuality is not, limits are capped at 5 Mbps and 30 fps and the H.264
     * result is chosen even if a hardware HEVC encoder exists.
     */
    var mediumQuality = false
    /**
     * Takes precedence over mediumQuality in both getEncoderLimits and queryCodecLimits, forces
     * the H.264 result and makes needsSoftwareFallback true.
     */
    var lowestQuality = false

    /**
     * Both MIME types are always queried, so two full codec scans run per call.
     */
    fun getEncoderLimits(): CodecCapability {
        val h264Caps = queryCodecLimits("video/avc")
        val h265Caps = queryCodecLimits("video/hevc")
        val androidMaxFrameRate = h264Caps.maxFrameRate
        val androidMaxBitrate = h264Caps.maxBitrate
        
        // With a quality flag set, the H.264 bitrate and frame rate are passed to withLimits
        // capped again; otherwise HEVC wins only when a non-skipped hardware HEVC encoder was
        // found, e.g. hardware HEVC plus higher H.264 limits still yields HEVC.
        var result = when {
            lowestQuality -> {
                h264Caps.withLimits(
                    maxBitrate = kotlin.math.min(androidMaxBitrate, 3_000_000),
                    maxFrameRate = kotlin.math.min(androidMaxFrameRate, 24)
                )
            }
            mediumQuality -> {
                h264Caps.withLimits(
                    maxBitrate = kotlin.math.min(androidMaxBitrate, 5_000_000),
                    maxFrameRate = kotlin.math.min(androidMaxFrameRate, 30)
                )
            }
            h265Caps.hasHardwareEncoder -> h265Caps
            else -> h264Caps
        }
        return result
    }

    /**
     * Reads trigger a full getEncoderLimits query; the value is false only when lowestQuality is
     * off and the chosen result reports a hardware encoder.
     */
    val needsSoftwareFallback: Boolean
        get() = lowestQuality || !getEncoderLimits().hasHardwareEncoder

    /**
     * Encoder readings and quality flags can only lower the 1080p, 30 fps, 8 Mbps defaults; if no
     * encoder matches, the defaults come back with both encoder flags false.
     */
    fun queryCodecLimits(mimeType: String): CodecCapability {
        var maxBitRate = 8_000_000
        var maxFrameRate = 30
        var maxWidth = 1920
        var maxHeight = 1080
        var hasHardware = false
        var hasSoftware = false
        // The best limits among the matching encoders; 0 until one reports its capabilities.
        var bestBitRate = 0
        var bestFrameRate = 0
        var bestWidth = 0
        var bestHeight = 0

        try {
            val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos

            for (info in infos) {
                // The MIME match is an exact, case-sensitive comparison against each encoder's
                // listed types.
                if (!info.isEncoder || !info.supportedTypes.contains(mimeType)) continue
                if (hasProblematicCodec(info)) {
                    Log.d("DeviceCapabilities", "Skipping problematic codec: ${info.name}")
                    continue
                }

                // The hardware or software flag is set before the capability read, so an encoder
                // counts even if that read fails.
                if (isHardwareCodec(info)) {
                    hasHardware = true
                } else {
                    hasSoftware = true
                }

                try {
                    val caps = info.getCapabilitiesForType(mimeType)
                    // Encoders without video capabilities add nothing to the best limits.
                    val video = caps.videoCapabilities ?: continue
                    // Limits are the best over all matching encoders, so a software encoder limited to
                    // small sizes does not hold back a hardware one.
                    bestBitRate = kotlin.math.max(bestBitRate, video.bitrateRange.upper)
                    bestFrameRate = kotlin.math.max(bestFrameRate, video.supportedFrameRates.upper)
                    bestWidth = kotlin.math.max(bestWidth, video.supportedWidths.upper)
                    bestHeight = kotlin.math.max(bestHeight, video.supportedHeights.upper)
                } catch (e: Exception) {
                    SentryLogcatAdapter.w("DeviceCapabilities", "Could not get capabilities for ${info.name}: ${e.message}")
                }
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.w("DeviceCapabilities", "Could not detect codec capabilities: ${e.message}")
        }
        // The best encoder's limits lower the defaults, so encoders at 20 and 10 Mbps still yield 8 Mbps.
        if (bestBitRate > 0) maxBitRate = kotlin.math.min(maxBitRate, bestBitRate)
        // Example: best readings of 1280 by 720 give 1280x720, while with no readings the
        // 1920x1080 default stays.
        if (bestFrameRate > 0) maxFrameRate = kotlin.math.min(maxFrameRate, bestFrameRate)
        if (bestWidth > 0) maxWidth = kotlin.math.min(maxWidth, bestWidth)
        if (bestHeight > 0) maxHeight = kotlin.math.min(maxHeight, bestHeight)
        // lowestQuality is checked first, so with both flags set the tighter caps apply; with
        // neither, only encoder limits apply.
        when {
            lowestQuality -> {
                maxBitRate = kotlin.math.min(maxBitRate, 3_000_000)
                maxFrameRate = kotlin.math.min(maxFrameRate, 24)
                maxWidth = kotlin.math.min(maxWidth, 1280)
                maxHeight = kotlin.math.min(maxHeight, 720)
            }
            mediumQuality -> {
                maxBitRate = kotlin.math.min(maxBitRate, 5_000_000)
                maxFrameRate = kotlin.math.min(maxFrameRate, 30)
                maxWidth = kotlin.math.min(maxWidth, 1920)
                maxHeight = kotlin.math.min(maxHeight, 1080)
            }
        }

        return CodecCapability(
            mimeType = mimeType,
            hasHardwareEncoder = hasHardware,
            hasSoftwareEncoder = hasSoftware,
            maxBitrate = maxBitRate,
            maxFrameRate = maxFrameRate,
            maxWidth = maxWidth,
            maxHeight = maxHeight
        )
    }

    /**
     * Only the bitrate is scaled here; the result keeps the original path and karaoke flag and
     * takes its MIME type from the codec getEncoderLimits chose.
     */
    fun scaleConfig(originalConfig: ExportConfig, videoDimensions: Pair<Int, Int>): ExportConfig {
        val capabilities = getEncoderLimits()
        
        // Scale factor that fits the video into the codec limits while keeping its aspect ratio
        val widthBasedScale = capabilities.maxWidth.toFloat() / videoDimensions.first
        val heightBasedScale = capabilities.maxHeight.toFloat() / videoDimensions.second
        // Example: 3840x2160 against 1920x1080 limits gives 0.5 on both axes, so the factor is
        // 0.5; a smaller video gives ratios above 1, clamped to 1 so nothing grows.
        val scaleFactor = kotlin.math.min(1.0f, kotlin.math.min(widthBasedScale, heightBasedScale))
        
        val targetBitrate = if (scaleFactor < 1.0f) {
            // Quadratic reduction for fewer pixels
            (originalConfig.videoBitrate * scaleFactor * scaleFactor).toInt()
        } else {
            originalConfig.videoBitrate
        }
        
        return ExportConfig(
            outputPath = originalConfig.outputPath,
            videoBitrate = kotlin.math.min(targetBitrate, capabilities.maxBitrate),
            frameRate = kotlin.math.min(originalConfig.frameRate, capabilities.maxFrameRate),
            useHardwareAcceleration = capabilities.hasHardwareEncoder && originalConfig.useHardwareAcceleration,
            useAdvancedKaraoke = originalConfig.useAdvancedKaraoke,
            outputMimeType = capabilities.mimeType
        )
    }

    companion object {
        /**
         * On API 29 and later the platform flag decides, and the name rules below run only if
         * reading it throws; names are compared lowercased.
         */
        fun isHardwareCodec(info: MediaCodecInfo): Boolean {
            val name = info.name.lowercase()
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    return info.isHardwareAccelerated
                } catch (e: Exception) {
                    SentryLogcatAdapter.w("DeviceCapabilities", "Failed to get hardware acceleration status for $name: ${e.message}")
                }
            }

            // Check codec name patterns
            if (!name.contains("sw") &&
                !name.contains("software") &&
                !name.contains("google.sw") &&
                !name.contains("ffmpeg")
            ) {
                // Reached only by names with none of the software markers, so any name containing
                // "sw" anywhere returns false without further checks.
                if (listOf(
                        "omx.google.h264.decoder", "omx.google.h264.encoder",
                        "omx.google.h265.decoder", "omx.google.h265.encoder",
                        "c2.android.avc.decoder", "c2.android.avc.encoder",
                        "c2.android.hevc.decoder", "c2.android.hevc.encoder"
                    ).contains(name)
                ) {
                    return false
                }

                // Example: a name like "c2.example.avc.encoder" returns true here, while
                // "c2.android." names skip this rule.
                if (name.startsWith("c2.") && !name.contains("android.")) {
                    // Known vendors and all other c2 codecs alike count as hardware
                    val isKnownVendor = name.contains("qti.") || name.contains("qcom.") ||
                            name.contains("mtk.") || name.contains("samsung.") ||
                            name.contains("intel.") || name.contains("nvidia.") ||
                            name.contains("img.") || name.contains("vsi.")
                    return true
                }

                if (name.startsWith("omx.")) {
                    // OMX names count as hardware only with one of the listed fragments and no
                    // "google."; every other OMX name returns false without the capability test.
                    return !name.contains("google.") && (name.contains("qcom.") || name.contains("qti.") ||
                            name.contains("mtk.") || name.contains("samsung.") ||
                            name.contains("nvidia.") || name.contains("ti.") ||
                            name.contains("sec.") || name.contains("rk."))
                }

                // Check based on capabilities
                try {
                    // Queries the codec's own video type (AVC if it lists none); a throw here
                    // leaves the result false.
                    val caps = info.getCapabilitiesForType(info.supportedTypes.firstOrNull { it.startsWith("video/") } ?: "video/avc")
                    val videoLevels = caps?.videoCapabilities
                    if (videoLevels != null) {
                        // Reaching 3840x2160, or 20 Mbps at any size, counts as hardware; e.g.
                        // 1920x1080 at 12 Mbps returns false.
                        val supports4K = videoLevels.supportedWidths.upper >= 3840 &&
                                videoLevels.supportedHeights.upper >= 2160
                        val highBitrate = videoLevels.bitrateRange.upper >= 20_000_000
                        if (supports4K || highBitrate) return true
                    }
                } catch (e: Exception) {
                    // Treated as not hardware
                }
            }
            // Reached for names with a software marker and for unmatched names that fail the
            // capability test.
            return false
        }

        /**
         * The branches are exclusive: on the matched device only the listed codec is rejected and
         * the API-based rules never run.
         */
        fun hasProblematicCodec(info: MediaCodecInfo): Boolean {
            val name = info.name.lowercase()
            val manufacturer = Build.MANUFACTURER.lowercase()
            val model = Build.MODEL.lowercase()

            if (manufacturer.contains("lenovo") && model.contains("tb128xu")) {
                val problematicCodecs = listOf("omx.qcom.video.decoder.avc")
                if (problematicCodecs.any { name.contains(it) }) {
                    SentryLogcatAdapter.w("DeviceCapabilities", "Avoiding problematic codec $name on Lenovo TB128XU")
                    return true
                }
            } else if (Build.VERSION.SDK_INT <= 30 && name.contains("omx.qcom.")) {
                // Qualcomm OMX decoders on API 30 and below
                if (name.contains("decoder.avc") || name.contains("decoder.hevc")) {
                    try {
                        // AVC capabilities are read even for an HEVC decoder, and any exception
                        // from the lookup counts the codec as problematic.
                        val caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                        // A null capability object or profile list returns false.
                        for (profile in caps?.profileLevels ?: return false) {
                            // Rejects High profile at AVCLevel1 or below; any other profile list
                            // falls through to false.
                            if (profile.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh &&
                                profile.level <= MediaCodecInfo.CodecProfileLevel.AVCLevel1) {
                                SentryLogcatAdapter.w("DeviceCapabilities", "Avoiding codec $name with problematic profile/level: ${profile.profile}/${profile.level}")
                                return true
                            }
                        }
                        return false
                    } catch (e: Exception) {
                        return true
                    }
                }
            } else if (Build.VERSION.SDK_INT < 30 && name.contains("omx.mtk.") &&
                name.contains("decoder") && (name.contains("avc") || name.contains("hevc"))) {
                // MediaTek OMX decoders below API 30
                return true
            }

            // Also reached by codecs in the API 30 branch that are neither AVC nor HEVC decoders.
            return false
        }
    }
}
