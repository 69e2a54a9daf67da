/*
 * Wraps a SuccessCelebration call as a two-argument composable function object; each call forwards
 * the composer and passes the stored flags with bit 1 set through updateChangedFlags, not the
 * incoming changed value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import kotlin.jvm.internal.Lambda

class BooleanContentLambda(
    private val enabled: Boolean,
    private val changedFlags: Int
) : Lambda<Unit>(2),
    (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        (@Composable { SuccessCelebration(enabled) } as (Composer, Int) -> Unit)(composer, updateChangedFlags(changedFlags or 1))
    }
}
