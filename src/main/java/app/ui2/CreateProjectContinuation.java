/*
 * Lets a createProject call on ProjectRepository suspend and resume; the frame carries the
 * receiver, saved locals, outcome and state label between runs.
 */
package app.ui2;

import java.util.Map;

/**
 * Holds the locals of createProject across a suspension. The saved fields carry them between
 * resumptions.
 */
public final class CreateProjectContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    /**
     * This class never reads or writes these saved slots; they hold createProject's locals while
     * it is suspended.
     */
    public ProjectRepository savedRepository;
    public Object savedFirst;
    public Object savedSecond;
    public Map savedMap;
    public Object savedThird;
    public Object savedFourth;
    public Object savedFifth;
    /**
     * The outcome the awaited call resumed with, either a value or a wrapped failure.
     */
    public Object result;
    public int label;
    /**
     * The receiver that invokeSuspend re-enters.
     */
    public final ProjectRepository repository;

    public CreateProjectContinuation(ProjectRepository projectRepository, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.repository = projectRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The null and 0L arguments are placeholders. Because label is flagged, the callee resumes
        // from this frame.
        return this.repository.createProject(null, null, null, 0L, null, null, null, null, this);
    }
}
