// updateChangedFlags is internal to the Compose runtime
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Re-invokes the success modal composable when its scope recomposes
class SuccessModalLambda(
    val visible: Boolean,
    val tier: Plan,
    val onDismiss: () -> Unit,
    val isRestore: Boolean,
    val changed: Int
) : (Composer, Int) -> Unit {

    /**
     * The incoming force value is not used. The stored changed flags are ORed with 1 before
     * forwarding, so that bit is always set.
     */
    override fun invoke(composer: Composer, force: Int) {
        (@Composable { SuccessModal(visible, tier, onDismiss, isRestore) } as (Composer, Int) -> Unit)(composer, updateChangedFlags(changed or 1))
    }
}
