/*
 * Resumes VideoExporter.exportVideoAsync. invokeSuspend records the delivered result, then calls
 * that method again with this object as its continuation and null or zero for the other arguments.
 */
package app.ui2;

public final class ExportContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int label;
    public Object result;
    public final VideoExporter this$0;

    public ExportContinuation(VideoExporter videoExporter, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.this$0 = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit of label marks the call as a resume.
        this.label |= Integer.MIN_VALUE;
        Object exportVideoAsync = this.this$0.exportVideoAsync(null, null, null, null, 0L, null, this);
        // The suspension marker and a finished value are both returned as they are.
        return exportVideoAsync;
    }
}
