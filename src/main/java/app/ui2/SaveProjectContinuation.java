/*
 * Lets a saveProject call on ProjectRepository suspend and resume, carrying the receiver, the
 * saved project, the outcome and the label between runs.
 */
package app.ui2;

/**
 * Saved state for saveProject. It holds the project across a suspension.
 */
public final class SaveProjectContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    /**
     * Holds saveProject's project while it is suspended.
     */
    public Project savedProject;
    /**
     * The outcome the awaited call resumed with, either a value or a wrapped failure.
     */
    public Object result;
    public int label;
    public final ProjectRepository repository;

    public SaveProjectContinuation(ProjectRepository projectRepository, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.repository = projectRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The null argument is a placeholder. The flagged label makes the callee resume from this
        // frame.
        return this.repository.saveProject(null, this);
    }
}
