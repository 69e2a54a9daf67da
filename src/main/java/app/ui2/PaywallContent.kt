package app.ui2

import app.callbacks.OwnerCallback
import com.revenuecat.purchases.CustomerInfo

/**
 * kind 0 forwards a purchase to subscriptionManager, kind 1 builds the paywall body, and any other
 * kind wraps a kind-1 instance. It always returns Unit.
 */
class PaywallContent(
    val owner: InjectedDialogFragment,
    val kind: Int
) : (Any?, Any?) -> Any {
    override fun invoke(first: Any?, second: Any?): Any {
        when (kind) {
            // first must be a CustomerInfo, or the cast throws ClassCastException.
            0 -> owner.subscriptionManager.onPurchaseSuccess(first as CustomerInfo)
            1 -> {
                val composer = first as V.n_2
                val mask = (second as Number).toInt()
                // Content is built unless the masked bits equal 2 and A() returns true, in which
                // case P() is called instead.
                if ((mask and 11) != 2 || !(composer as V.r_2).A()) {
                    val errorMessageState = V.d_2.x(owner.revenueCatManager.errorMessageFlow, composer)
                    val restoreState = V.d_2.x(owner.subscriptionManager.restoreFlow, composer)
                    val purchasingState = V.d_2.x(owner.subscriptionManager.purchasingFlow, composer)
                    val loadingState = V.d_2.x(
                        owner.subscriptionManager.loadingFlow, composer
                    )

                    val errMsg = errorMessageState.value as String?
                    V.d_2.f(
                        RestoreStateContinuation(owner, errorMessageState, null),
                        composer,
                        errMsg
                    )
                    // A kind-0 instance is passed as the purchase callback, so success routes back
                    // to onPurchaseSuccess.
                    PaywallDialogHelper.showPaywall(
                        owner.revenueCatManager,
                        owner.configRepository,
                        PaywallContent(owner, 0),
                        OwnerCallback(owner, 17),
                        CallbackAction(owner, 0),
                        composer,
                        72
                    )
                    io.sentry.config.a_2.c(
                        restoreState.value as Boolean,
                        purchasingState.value as Plan,
                        CallbackAction(owner, 1),
                        loadingState.value as Boolean,
                        composer,
                        0
                    )
                } else {
                    (composer as V.r_2).P()
                }
            }
            else -> {
                val composer = first as V.n_2
                val mask = (second as Number).toInt()
                if ((mask and 11) != 2 || !(composer as V.r_2).A()) {
                    // PaywallContent(owner, 1) is passed as the inner content, so the body above
                    // runs inside this call.
                    R.h0_2.a(
                        null, null, null, d0.c_2.b(
                            1344550788, composer,
                            PaywallContent(owner, 1)
                        ),

                        composer,

                        3072, 7
                    )
                } else {
                    (composer as V.r_2).P()
                }
            }
        }
        return Unit
    }
}
