package app.ui2;

/**
 * This holds the resume state for exportSegments$default.
 */
public final class TransformContinuation extends A5.c_2 {
    public int label;
    public Object result;
    public final VideoExporter this$0;

    public TransformContinuation(VideoExporter videoExporter, y5.d_2 continuation) {
        super(continuation);
        this.this$0 = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // The call is re-entered with this object, placeholder arguments and the flag false. The
        // top bit of label is set first.
        Object exportSegments$default = VideoExporter.exportSegments$default(null, null, null, this.this$0, null, null, this, false);
        return exportSegments$default == z5.a_2.COROUTINE_SUSPENDED ? exportSegments$default : new u5.n_2(exportSegments$default);
    }
}
