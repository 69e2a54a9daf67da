/*
 * Adapts a PlanCard call into a (Composer, Int) function object that holds the plan, the content
 * callback and the background flag until Compose invokes it.
 */
package app.ui2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda

class ContentLambda(
    private val state: Plan,
    private val content: () -> Unit,
    private val showBackground: Boolean
) : Lambda<Unit>(2),
    (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Skip recomposition when nothing changed and the composer allows it
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            (@Composable { PlanCard(state, content, showBackground) } as (Composer, Int) -> Unit)(composer, 0)
        }
    }
}
