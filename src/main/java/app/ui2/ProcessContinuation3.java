package app.ui2;

/**
 * This holds the resume state for exportVideo.
 */
public final class ProcessContinuation3 extends A5.c_2 {
    public int label;
    public Object result;
    public final VideoExporter this$0;

    public ProcessContinuation3(VideoExporter videoExporter, y5.d_2 continuation) {
        super(continuation);
        this.this$0 = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The top bit of label is set before exportVideo is re-entered with this object.
        this.label |= Integer.MIN_VALUE;
        Object exportVideo = this.this$0.exportVideo(null, null, null, null, 0L, null, 0, 0, this);
        // A result that did not suspend is wrapped in u5.n_2.
        return exportVideo == z5.a_2.COROUTINE_SUSPENDED ? exportVideo : new u5.n_2(exportVideo);
    }
}
