/*
 * Extracts one frame from a video and saves it as a JPEG thumbnail, returning the file's absolute
 * path or null. generateVideoThumbnail runs the body directly, while create and invoke let the
 * same body run as a two-argument coroutine block. The body reads the frame with
 * MediaMetadataRetriever and writes it under the app's files directory. Any exception is logged
 * through Sentry's logcat adapter instead of being thrown.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ThumbnailGenerator extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final String fileName;
    public final long positionUs;
    public final Uri uri;

    public ThumbnailGenerator(Context context, Uri uri, long positionUs, String fileName, Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.uri = uri;
        this.positionUs = positionUs;
        this.fileName = fileName;
    }

    /**
     * Runs the body on the calling thread; ProjectRepository calls it from the IO dispatcher.
     */
    public static String generateVideoThumbnail(Context context, Uri uri, long timeUs, String projectId) {
        // Passing Unit lets throwOnFailure pass, and the body never uses the null continuation.
        // projectId becomes the file name part.
        return (String) new ThumbnailGenerator(context, uri, timeUs, projectId, null).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        Context context = this.context;
        Uri uri = this.uri;
        return new ThumbnailGenerator(context, uri, this.positionUs, this.fileName, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ThumbnailGenerator) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Context context = this.context;
        // A failure value delivered as the result is rethrown before any work starts.
        ResultKt.throwOnFailure(result);
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            Bitmap frameAtTime;
            // The retriever is released whether or not the video can be read.
            try {
                mediaMetadataRetriever.setDataSource(context, this.uri);
                // The position is in microseconds. The closest sync frame may not match the exact
                // time.
                frameAtTime = mediaMetadataRetriever.getFrameAtTime(this.positionUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } finally {
                mediaMetadataRetriever.release();
            }
            // A null frame skips the write and ends at the final return null.
            if (frameAtTime != null) {
                File file = new File(context.getFilesDir(), "thumbnails");
                if (!file.exists()) {
                    file.mkdirs();
                }
                // A fileName of abc gives thumbnails/thumb_abc.jpg; an existing file with that
                // name is truncated and rewritten.
                File thumbnailFile = new File(file, "thumb_" + this.fileName + ".jpg");
                // Sentry wraps the plain stream so the write is instrumented; closing the wrapper
                // in the finally block closes the stream.
                FileOutputStream stream = SentryFileOutputStream.Factory.create(new FileOutputStream(thumbnailFile), thumbnailFile);
                try {
                    // Writes the frame as JPEG at quality 80.
                    frameAtTime.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    stream.flush();
                } catch (Exception e) {
                    // A failed write leaves no partial thumbnail behind.
                    thumbnailFile.delete();
                    throw e;
                } finally {
                    stream.close();
                }
                frameAtTime.recycle();
                return thumbnailFile.getAbsolutePath();
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("ThumbnailGenerator", "Error generating thumbnail", e);
        }
        return null;
    }
}
