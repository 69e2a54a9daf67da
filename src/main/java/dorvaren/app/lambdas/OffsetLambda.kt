/*
 * Computes a layout size from two incoming dimensions plus fixed offsets, clamps it to packed
 * constraints, and returns a layout result from the captured LazyLayoutMeasureScope, passing the
 * third argument through as the placement block.
 */
package dorvaren.app.lambdas

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import kotlin.jvm.internal.Lambda

// Lays out with the width and height offset and constrained to the captured constraints.
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalFoundationApi::class)
class OffsetLambda(
    @JvmField val measureScope: LazyLayoutMeasureScope,
    @JvmField val constraints: Long,
    @JvmField val offsetX: Int,
    @JvmField val offsetY: Int,
    @JvmField val kind: Int,
) : Lambda<Any?>(3), (Any?, Any?, Any?) -> Any? {

    /**
     * The arguments arrive untyped: a1 and b1 must be Numbers and c a placement function, or the
     * casts throw.
     */
    override fun invoke(a1: Any?, b1: Any?, c: Any?): Any? {
        when (kind) {
            0 -> {
                val a: Int = (a1 as Number).toInt() + offsetX
                val b: Int = (b1 as Number).toInt()
                val placement = c as (Any?) -> Unit
                // Constraints are rebuilt from the packed Long. Example: a max width of 300 with
                // a1 of 280 and offsetX of 40 gives 320, which is clamped to 300.
                val width = Constraints(constraints).constrainWidth(a)
                val height = Constraints(constraints).constrainHeight(b + offsetY)
                // No alignment lines are reported.
                return measureScope.layout(width, height, emptyMap(), placement)
            }
            else -> {
                // Every kind other than 0 runs the same steps as kind 0.
                val a: Int = (a1 as Number).toInt() + offsetX
                val b: Int = (b1 as Number).toInt()
                val placement = c as (Any?) -> Unit
                val width = Constraints(constraints).constrainWidth(a)
                val height = Constraints(constraints).constrainHeight(b + offsetY)
                return measureScope.layout(width, height, emptyMap(), placement)
            }
        }
    }
}
