package app.ui2

import androidx.compose.runtime.Composable

/**
 * Render passes the stored plan, callback and premium flag unchanged to a_2.f.
 */
class PurchaseCardRenderer(plan: Plan, onUpgrade: () -> Unit, isPremium: Boolean) {
    private val plan = plan
    private val onUpgrade = onUpgrade
    private val isPremium = isPremium

    @Composable
    fun Render() {
        io.sentry.config.a_2.f(plan, onUpgrade, isPremium)
    }
}
