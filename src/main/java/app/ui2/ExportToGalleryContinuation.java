/*
 * Lets VideoExporter.exportToGallery suspend and resume, carrying the receiver, two saved locals,
 * the outcome and the state label, and re-entering the function on each resume.
 */
package app.ui2;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved state for a suspended exportToGallery call. On resume the arguments come from this
 * frame, so nulls are passed.
 */
public final class ExportToGalleryContinuation extends ContinuationImpl {
    /**
     * Saved locals: the exporter and a string kept across the suspension.
     */
    public VideoExporter L$0;
    public String L$1;
    public Object result;
    public int label;
    public final VideoExporter this$0;

    public ExportToGalleryContinuation(VideoExporter videoExporter, Continuation continuation) {
        super(continuation);
        this.this$0 = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // ContinuationImpl.resumeWith calls this with the awaited call's outcome, a value or a
        // wrapped failure.
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // This frame is passed as the continuation, so a further suspension resumes here again.
        Object exportToGallery = this.this$0.exportToGallery(null, null, null, null, 0L, null, null, this);
        // The suspension marker and a finished value (a Result) are both returned as they are.
        if (exportToGallery == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return exportToGallery;
        }
        return exportToGallery;
    }
}
