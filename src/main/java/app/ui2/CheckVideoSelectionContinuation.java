/*
 * Keeps the receiver, activity, outcome and position of a checkVideoSelection call that is
 * suspended, so that when ContinuationImpl resumes it, the call carries on where it stopped.
 */
package app.ui2;

import android.app.Activity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved state for a suspended checkVideoSelection call.
 */
public final class CheckVideoSelectionContinuation extends ContinuationImpl {
    /**
     * L$0 and L$1 keep the manager and the activity across the suspension.
     */
    public SubscriptionManager L$0;
    public Activity L$1;
    public Object result;
    public int label;
    public final SubscriptionManager this$0;

    public CheckVideoSelectionContinuation(SubscriptionManager subscriptionManager, Continuation continuation) {
        super(continuation);
        this.this$0 = subscriptionManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks this as a resume, so checkVideoSelection reuses this frame
        // instead of making a new one.
        this.label |= Integer.MIN_VALUE;
        // ContinuationImpl resumes the awaiting caller with whatever returns here, unless it is
        // the suspension marker.
        return this.this$0.checkVideoSelection(null, this);
    }
}
