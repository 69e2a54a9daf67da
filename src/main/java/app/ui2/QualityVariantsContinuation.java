/*
 * Lets VideoExporter.processQualityVariantsParallel suspend and resume. It re-enters the function
 * with this frame and returns a finished value wrapped as a Result.
 */
package app.ui2;

import app.export.VideoExporter;

public final class QualityVariantsContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    /**
     * The outcome the awaited call resumed with, either a value or a wrapped failure.
     */
    public Object result;
    public int label;
    public final VideoExporter exporter;

    public QualityVariantsContinuation(VideoExporter videoExporter, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.exporter = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // This frame is passed back, so a further suspension resumes through it again.
        Object processQualityVariantsParallel = this.exporter.processQualityVariantsParallel(null, this);
        // The suspension marker passes through unchanged. Any other value is wrapped before it is
        // returned.
        return processQualityVariantsParallel == kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED ? processQualityVariantsParallel : ContinuationResults.box(processQualityVariantsParallel);
    }
}
