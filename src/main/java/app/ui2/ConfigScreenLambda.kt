// updateChangedFlags is internal to the Compose runtime
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui2

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.config.SubscriptionTier

// Re-invokes the config screen composable when its scope recomposes
class ConfigScreenLambda(
    val enabled: Boolean,
    val settings: SubscriptionTier,
    val onChange: () -> Unit,
    val dismissible: Boolean,
    val changed: Int
) : (Composer, Int) -> Unit {

    /**
     * The incoming force value is not used. The stored changed flags are ORed with 1 before
     * forwarding, so that bit is always set.
     */
    override fun invoke(composer: Composer, force: Int) {
        io.sentry.config.a_2.c(enabled, settings, onChange, dismissible, composer, updateChangedFlags(changed or 1))
    }
}
