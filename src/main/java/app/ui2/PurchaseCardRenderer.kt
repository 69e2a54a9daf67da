package app.ui2

import androidx.compose.runtime.Composable

/**
 * Render passes the stored plan, callback and premium flag unchanged to PlanCard.
 */
class PurchaseCardRenderer(plan: Plan, onUpgrade: () -> Unit, isPremium: Boolean) {
    private val plan = plan
    private val onUpgrade = onUpgrade
    private val isPremium = isPremium

    @Composable
    fun Render() {
        PlanCard(plan, onUpgrade, isPremium)
    }
}
