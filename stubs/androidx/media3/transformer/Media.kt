// Stand-in for media3-transformer's input and settings classes (EditedMediaItem, its sequence,
// Composition, Effects, DefaultEncoderFactory, VideoEncoderSettings, ProgressHolder, ExportResult,
// ExportException): androidx.media3:media3-transformer is not served here. Plain holders with the
// members the app calls; see Transformer.kt for what the stand-in does with them.
package androidx.media3.transformer

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor

class Effects(
    @JvmField val audioProcessors: List<AudioProcessor>,
    @JvmField val videoEffects: List<Effect>,
)

class EditedMediaItem private constructor(@JvmField val mediaItem: MediaItem, @JvmField val effects: Effects) {
    class Builder(private val mediaItem: MediaItem) {
        private var effects = Effects(emptyList(), emptyList())
        fun setEffects(effects: Effects) = apply { this.effects = effects }
        fun build() = EditedMediaItem(mediaItem, effects)
    }
}

/** Items played one after another. */
class EditedMediaItemSequence(@JvmField val editedMediaItems: List<EditedMediaItem>)

class Composition private constructor(@JvmField val sequences: List<EditedMediaItemSequence>) {
    class Builder(private vararg val sequences: EditedMediaItemSequence) {
        fun build() = Composition(sequences.toList())
    }
}

class VideoEncoderSettings private constructor(@JvmField val bitrate: Int) {
    class Builder {
        private var bitrate = -1
        fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
        fun build() = VideoEncoderSettings(bitrate)
    }
}

/** Encoder choice. The stand-in encodes nothing, so these settings are only kept. */
class DefaultEncoderFactory private constructor(
    @JvmField val enableFallback: Boolean,
    @JvmField val requestedVideoEncoderSettings: VideoEncoderSettings?,
) {
    class Builder(@Suppress("unused") private val context: Context) {
        private var enableFallback = true
        private var settings: VideoEncoderSettings? = null
        fun setEnableFallback(enableFallback: Boolean) = apply { this.enableFallback = enableFallback }
        /**
         * The flag and the builder's context are ignored here. In media3, the builder passes them
         * into the encoder factory it builds, which uses them to choose encoder settings for the
         * device.
         */
        fun setEnableCodecDbLite(enableCodecDbLite: Boolean) = this
        fun setRequestedVideoEncoderSettings(settings: VideoEncoderSettings) = apply { this.settings = settings }
        fun build() = DefaultEncoderFactory(enableFallback, settings)
    }
}

class ProgressHolder {
    /** Percent, 0 to 100. */
    @JvmField var progress: Int = 0
}

class ExportResult(
    @JvmField val durationMs: Long = C.TIME_UNSET,
    @JvmField val fileSizeBytes: Long = C.LENGTH_UNSET.toLong(),
    @JvmField val exportException: ExportException? = null,
)

class ExportException(message: String, cause: Throwable? = null) : Exception(message, cause)
