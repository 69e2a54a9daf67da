package app.ui2;

import android.net.Uri;
import android.util.Log;

import app.export.VideoExporter;

import io.sentry.Sentry;

/**
 * Arity 2 matches invoke, which takes the scope and the continuation.
 */
public final class AudioExtractionAction extends A5.j_2 implements I5.e_2 {
    public final Uri videoUri;
    public final VideoExporter exporter;
    public final I5.c_2 options;

    public AudioExtractionAction(Uri uri, VideoExporter videoExporter, ExtractionOptions extractionOptions, y5.d_2 continuation) {
        super(2, continuation);
        this.videoUri = uri;
        this.exporter = videoExporter;
        this.options = extractionOptions;
    }

    @Override
    public final y5.d_2 create(Object obj, y5.d_2 continuation) {
        // Each start gets a fresh instance, so no state is shared between runs with the same
        // inputs.
        return new AudioExtractionAction(this.videoUri, this.exporter, (ExtractionOptions) this.options, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((AudioExtractionAction) create((T5.C_2) coroutineScope, (y5.d_2) continuation)).invokeSuspend(u5.z_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        AudioExtractionResult audioExtractionResultExtractAudio;
        u5.a_2.f(obj);
        try {
            Log.d("AudioExtractor", "Starting audio extraction from: " + this.videoUri);
            // The cache file is created before extraction. A throw here is caught below, just like
            // an extraction failure.
            String strCreateAudioCacheFile = VideoExporter.createAudioCacheFile(this.exporter);
            Log.d("AudioExtractor", "Temporary audio path: ".concat(strCreateAudioCacheFile));
            audioExtractionResultExtractAudio = VideoExporter.extractAudio(this.exporter, this.videoUri, strCreateAudioCacheFile, (ExtractionOptions) this.options);
            if (audioExtractionResultExtractAudio.success) {
                Log.d("AudioExtractor", "Audio extraction completed successfully");
                Log.d("AudioExtractor", "Audio file: " + audioExtractionResultExtractAudio.audioFilePath);
                Log.d("AudioExtractor", "Duration: " + audioExtractionResultExtractAudio.durationMs + "ms");
                Log.d("AudioExtractor", "Sample rate: " + audioExtractionResultExtractAudio.sampleRate + "Hz");
                Log.d("AudioExtractor", "Channels: " + audioExtractionResultExtractAudio.channelCount);
            } else {
                // A reported failure is only logged. Only thrown exceptions reach
                // Sentry.captureException.
                io.sentry.android.core.E_2.d("AudioExtractor", "Audio extraction failed: " + audioExtractionResultExtractAudio.errorMessage);
            }
        } catch (Exception e) {
            io.sentry.android.core.E_2.e("AudioExtractor", "Audio extraction failed with exception", e);
            Sentry.captureException(e);
            // Exceptions become a failed result, so the caller always gets an
            // AudioExtractionResult and never sees the exception.
            audioExtractionResultExtractAudio = new AudioExtractionResult(false, null, "Audio extraction failed: " + e.getMessage(), 0L, 0, 0, 58);
        }
        return audioExtractionResultExtractAudio;
    }
}
