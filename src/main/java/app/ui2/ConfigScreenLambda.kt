// updateChangedFlags is internal to the Compose runtime
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Re-invokes the config screen composable when its scope recomposes
class ConfigScreenLambda(
    val enabled: Boolean,
    val settings: Plan,
    val onChange: () -> Unit,
    val dismissible: Boolean,
    val changed: Int
) : (Composer, Int) -> Unit {

    /**
     * The incoming force value is not used. The stored changed flags are ORed with 1 before
     * forwarding, so that bit is always set.
     */
    override fun invoke(composer: Composer, force: Int) {
        (@Composable { SuccessModal(enabled, settings, onChange, dismissible) } as (Composer, Int) -> Unit)(composer, updateChangedFlags(changed or 1))
    }
}
