/*
 * Resumes VideoExporter.exportSegments$default. invokeSuspend stores the result, sets the sign bit
 * of label to mark a resume and calls that method back with this object.
 */
package app.ui2;

public final class TransformContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int label;
    public Object result;
    public final VideoExporter this$0;

    public TransformContinuation(VideoExporter videoExporter, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.this$0 = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // The other arguments are passed as null or false.
        Object exportSegments$default = VideoExporter.exportSegments$default(null, null, null, this.this$0, null, null, this, false);
        return exportSegments$default;
    }
}
