package app.ui2;

import app.export.VideoExporter;

public final class ProcessContinuation2 extends A5.c_2 {
    public Object result;
    public int label;
    public final VideoExporter exporter;

    public ProcessContinuation2(VideoExporter videoExporter, y5.d_2 continuation) {
        super(continuation);
        this.exporter = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        Object processQualityVariantsParallel = this.exporter.processQualityVariantsParallel(null, this);
        // The suspension marker passes through unchanged. Any other value is wrapped before it is
        // returned.
        return processQualityVariantsParallel == z5.a_2.COROUTINE_SUSPENDED ? processQualityVariantsParallel : new u5.n_2(processQualityVariantsParallel);
    }
}
