@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui2

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.models.StoreTransaction
import dorvaren.app.config.ConfigRepository

/** Re-runs [PaywallUi.showPaywall] with the captured arguments when its scope recomposes. */
class PaywallLambda(
    private val errorMessage: String?,
    private val errorCode: String?,
    private val subscriptionManager: SubscriptionManager,
    private val revenueCat: RevenueCatManager,
    private val configRepository: ConfigRepository,
    private val onPurchaseCompleted: (CustomerInfo, StoreTransaction) -> Unit,
    private val onRestoreCompleted: (CustomerInfo) -> Unit,
    private val onClose: PaywallAction,
    private val changedFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * The scope reruns with the captured changedFlags and bit 0 set, passed through updateChangedFlags. The
     * changed value received here is not passed on.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        PaywallUi.showPaywall(errorMessage, errorCode, subscriptionManager, revenueCat, configRepository, onPurchaseCompleted, onRestoreCompleted, onClose, composer, updateChangedFlags(changedFlags or 1))
    }
}
