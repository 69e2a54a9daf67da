package app.ui2

import androidx.compose.runtime.Composable

/**
 * Render passes the stored plan, callback and premium flag unchanged to PlanCard.
 */
class PurchaseCardRenderer(private val plan: Plan, private val onUpgrade: () -> Unit, private val isPremium: Boolean) {
    @Composable
    fun Render() {
        PlanCard(plan, onUpgrade, isPremium)
    }
}
