package app.ui2;

/**
 * This holds the resume state for exportVideoAsync.
 */
public final class ExportContinuation extends A5.c_2 {
    public int label;
    public Object result;
    public final VideoExporter this$0;

    public ExportContinuation(VideoExporter videoExporter, y5.d_2 continuation) {
        super(continuation);
        this.this$0 = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The top bit of label is set before exportVideoAsync is re-entered with this object.
        this.label |= Integer.MIN_VALUE;
        Object exportVideoAsync = this.this$0.exportVideoAsync(null, null, null, null, 0L, null, this);
        // A result that did not suspend is wrapped in u5.n_2.
        return exportVideoAsync == z5.a_2.COROUTINE_SUSPENDED ? exportVideoAsync : new u5.n_2(exportVideoAsync);
    }
}
