/*
 * Runs one audio extraction as a Kotlin coroutine body. It asks the exporter for a cache file
 * path, extracts the video URI's audio into that path with the given options, logs the outcome and
 * returns an AudioExtractionResult. A failure reported inside the result is only logged. A thrown
 * Exception is logged, sent to Sentry and turned into a failed result, so the caller receives a
 * result instead of that exception.
 */
package app.ui2;

import android.net.Uri;
import android.util.Log;

import app.export.VideoExporter;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class AudioExtractionAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Uri videoUri;
    public final VideoExporter exporter;
    public final Function1 options;

    public AudioExtractionAction(Uri uri, VideoExporter videoExporter, Function1 extractionOptions, Continuation continuation) {
        // Arity 2 matches the scope and continuation arguments that invoke() passes through
        // create().
        super(2, continuation);
        this.videoUri = uri;
        this.exporter = videoExporter;
        this.options = extractionOptions;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The scope argument is not stored; the copy keeps the same URI, exporter and options and
        // binds only the new continuation.
        return new AudioExtractionAction(this.videoUri, this.exporter, this.options, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((AudioExtractionAction) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        AudioExtractionResult result;
        // Rethrows when the resumed value is a failure; this sits outside the try, so such an
        // error escapes instead of becoming a result.
        ResultKt.throwOnFailure(obj);
        try {
            Log.d("AudioExtractor", "Starting audio extraction from: " + this.videoUri);
            String audioPath = VideoExporter.createAudioCacheFile(this.exporter);
            Log.d("AudioExtractor", "Temporary audio path: ".concat(audioPath));
            result = VideoExporter.extractAudio(this.exporter, this.videoUri, audioPath, this.options);
            if (result.getSuccess()) {
                Log.d("AudioExtractor", "Audio extraction completed successfully");
                Log.d("AudioExtractor", "Audio file: " + result.getAudioFilePath());
                Log.d("AudioExtractor", "Duration: " + result.getDurationMs() + "ms");
                Log.d("AudioExtractor", "Sample rate: " + result.getSampleRate() + "Hz");
                Log.d("AudioExtractor", "Channels: " + result.getChannelCount());
            } else {
                SentryLogcatAdapter.e("AudioExtractor", "Audio extraction failed: " + result.getErrorMessage());
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("AudioExtractor", "Audio extraction failed with exception", e);
            Sentry.captureException(e);
            // Example: an exception with message "x" gives a result with success false, message
            // "Audio extraction failed: x" and 0L, 0, 0 in its numeric slots.
            result = new AudioExtractionResult(false, null, "Audio extraction failed: " + e.getMessage(), 0L, 0, 0);
        }
        return result;
    }
}
