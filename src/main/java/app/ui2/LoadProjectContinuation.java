/*
 * Lets a loadProject call on ProjectRepository suspend and resume, carrying the receiver, saved
 * locals, outcome and label between runs.
 */
package app.ui2;

/**
 * Saved state for loadProject. It holds the repository and a string across a suspension.
 */
public final class LoadProjectContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    /**
     * loadProject's locals are held here while it is suspended.
     */
    public ProjectRepository savedRepository;
    public String savedString;
    public Object result;
    public int label;
    public final ProjectRepository repository;

    public LoadProjectContinuation(ProjectRepository projectRepository, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.repository = projectRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // This frame is passed back, so loadProject resumes through it.
        return this.repository.loadProject(null, this);
    }
}
