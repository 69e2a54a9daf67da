/*
 * Coroutine body that receives a CustomerInfo and, when one arrives, tells the SubscriptionManager
 * to resync with RevenueCat.
 */
package app.ui2;

import com.revenuecat.purchases.CustomerInfo;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class PurchaseRestoreContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set by create from the lambda's first argument and read once in invokeSuspend.
     */
    public Object customerInfo;
    public final SubscriptionManager this$0;

    public PurchaseRestoreContinuation(SubscriptionManager subscriptionManager, Continuation continuation) {
        super(2, continuation);
        this.this$0 = subscriptionManager;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        PurchaseRestoreContinuation purchaseRestoreContinuation = new PurchaseRestoreContinuation(this.this$0, continuation);
        purchaseRestoreContinuation.customerInfo = obj;
        return purchaseRestoreContinuation;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // invoke builds a fresh instance, runs its body synchronously and always returns Unit,
        // since the body never suspends.
        PurchaseRestoreContinuation purchaseRestoreContinuation = (PurchaseRestoreContinuation) create((CustomerInfo) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        purchaseRestoreContinuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // throwOnFailure rethrows if the body is resumed with a failed result; invoke itself
        // always passes Unit.
        ResultKt.throwOnFailure(obj);
        CustomerInfo customerInfo = (CustomerInfo) this.customerInfo;
        // A null CustomerInfo makes the body a no-op.
        if (customerInfo != null) {
            this.this$0.syncWithRevenueCat();
        }
        return Unit.INSTANCE;
    }
}
