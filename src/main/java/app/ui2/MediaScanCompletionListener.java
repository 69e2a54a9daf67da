/*
 * Resumes a suspended coroutine when a media scan finishes: with the Uri on success, or with an
 * exception naming the path when the Uri is null.
 */
package app.ui2;

import android.media.MediaScannerConnection;
import android.net.Uri;

import kotlin.ResultKt;
import kotlinx.coroutines.CancellableContinuation;

public final class MediaScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {
    public final CancellableContinuation continuation;

    public MediaScanCompletionListener(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // The Uri is passed as the raw Result value; failures are wrapped by createFailure.
        if (uri != null) {
            this.continuation.resumeWith(uri);
        } else {
            this.continuation.resumeWith(ResultKt.createFailure(new Exception("Failed to scan file: " + path)));
        }
    }
}
