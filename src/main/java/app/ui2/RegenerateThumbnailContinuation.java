/*
 * Lets a regenerateThumbnail call on ProjectRepository suspend and resume, carrying the receiver,
 * saved locals, outcome and label between runs.
 */
package app.ui2;

/**
 * Saved state for regenerateThumbnail. It holds the repository and a value across a suspension.
 */
public final class RegenerateThumbnailContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    /**
     * regenerateThumbnail's locals are held here while it is suspended.
     */
    public ProjectRepository savedRepository;
    public Object savedValue;
    public Object result;
    public int label;
    public final ProjectRepository repository;

    public RegenerateThumbnailContinuation(ProjectRepository projectRepository, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.repository = projectRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // This frame is passed back, so the callee resumes through it.
        return this.repository.regenerateThumbnail(null, this);
    }
}
