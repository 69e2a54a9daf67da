/*
 * Lets SubscriptionManager.resetSubscriptionData suspend and resume, keeping the receiver, the
 * last outcome and the state label between runs.
 */
package app.ui2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved state for a suspended resetSubscriptionData call. Its result, including the suspension
 * marker, is returned directly.
 */
public final class ResetSubscriptionDataContinuation extends ContinuationImpl {
    /**
     * The outcome the awaited call resumed with, either a value or a wrapped failure.
     */
    public Object result;
    public int label;
    /**
     * The manager that invokeSuspend re-enters.
     */
    public final SubscriptionManager this$0;

    public ResetSubscriptionDataContinuation(SubscriptionManager subscriptionManager, Continuation continuation) {
        super(continuation);
        this.this$0 = subscriptionManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.resetSubscriptionData(this);
    }
}
