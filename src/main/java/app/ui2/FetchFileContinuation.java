/*
 * Lets VideoExporter.fetchFile suspend and resume. On each resume it re-enters the function with
 * this frame and returns the finished value wrapped as a Result to the awaiting caller.
 */
package app.ui2;

import app.export.VideoExporter;
import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved state for a suspended fetchFile call.
 */
public final class FetchFileContinuation extends ContinuationImpl {
    /**
     * The outcome the awaited call resumed with, either a value or a wrapped failure.
     */
    public Object result;
    public int label;
    public final VideoExporter this$0;

    public FetchFileContinuation(VideoExporter videoExporter, Continuation continuation) {
        super(continuation);
        this.this$0 = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object fetchFile = this.this$0.fetchFile(null, null, this);
        // The suspension marker passes through. A finished value is wrapped in Result.
        if (fetchFile == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return fetchFile;
        }
        // A finished value v comes back as a Result holding v, which matches the Result type that
        // fetchFile's callers await.
        return ContinuationResults.box(fetchFile);
    }
}
