/*
 * Coroutine body that reports a restore failure to the SubscriptionManager when an error message
 * is showing while the paywall is in the attempted-restore state.
 */
package app.ui2;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import androidx.compose.runtime.State;

public final class RestoreStateContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Compose state holding the error text; null or blank means there is no error.
     */
    public final State errorMessageState;
    public final InjectedDialogFragment fragment;

    public RestoreStateContinuation(InjectedDialogFragment injectedDialogFragment, State state, Continuation continuation) {
        super(2, continuation);
        this.fragment = injectedDialogFragment;
        this.errorMessageState = state;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each coroutine start gets a fresh instance sharing the same fragment and state.
        return new RestoreStateContinuation(this.fragment, this.errorMessageState, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        RestoreStateContinuation restoreStateContinuation = (RestoreStateContinuation) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        restoreStateContinuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        String str = (String) this.errorMessageState.getValue();
        // All three conditions must hold: the message is not null, not blank, and the paywall
        // state is exactly ATTEMPTED_RESTORE. For example, a whitespace-only message is ignored.
        if (str != null && !StringsKt.isBlank(str) && ((PurchaseEvent) this.fragment.getSubscriptionManager().getPaywallState().getValue()) == PurchaseEvent.ATTEMPTED_RESTORE) {
            // The state is read again here, so the value passed is the current one at this point.
            this.fragment.getSubscriptionManager().onRestoreFailed((String) this.errorMessageState.getValue());
        }
        return Unit.INSTANCE;
    }
}
