/*
 * Lets VideoExporter.exportVideo suspend and resume. The frame keeps the receiver, the last
 * outcome and the state label, and re-enters exportVideo on each resume.
 */
package app.ui2;

/**
 * This holds the resume state for exportVideo.
 */
public final class ExportVideoContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int label;
    /**
     * The outcome the awaited call resumed with, either a value or a wrapped failure.
     */
    public Object result;
    public final VideoExporter this$0;

    public ExportVideoContinuation(VideoExporter videoExporter, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.this$0 = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The top bit of label is set before exportVideo is re-entered with this object.
        this.label |= Integer.MIN_VALUE;
        // This frame is handed back in, so a further suspension resumes through it again.
        Object exportVideo = this.this$0.exportVideo(null, null, null, null, 0L, null, 0, 0, this);
        // The suspension marker and a finished value are both returned as they are.
        return exportVideo;
    }
}
