package dorvaren.app.lambdas

import A.Z_2
import D.b0_2
import D.f_2
import D.h_2
import E.K_2
import E.d_2
import h0.o_2
import kotlin.jvm.internal.Lambda

// Re-invokes the composable with the captured arguments and updated change flags.
class ContentLambda(
    @JvmField val modifier: o_2,
    @JvmField val state: K_2,
    @JvmField val callbacks: d_2,
    @JvmField val colors: b0_2,
    @JvmField val enabled: Boolean,
    @JvmField val shape: Z_2,
    @JvmField val readOnly: Boolean,
    @JvmField val interactionSource: h_2,
    @JvmField val indication: f_2,
    @JvmField val content: (Any?) -> Unit,
    @JvmField val changedFlags: Int,
    @JvmField val defaultFlags: Int,
) : Lambda<Any?>(2), (Any?, Any?) -> Any? {

    override fun invoke(a: Any?, b: Any?): Any? {
        val c = a as V.n_2
        (b as Number).toInt()
        // The low bit is forced on in the changed flags; default flags pass through unchanged.
        val fields = V.d_2.a0(changedFlags or 1)
        val fieldDefaults = V.d_2.a0(defaultFlags)
        O2.f_2.a(modifier, state, callbacks, colors, enabled, shape, readOnly,
            interactionSource, indication, content, c, fields, fieldDefaults)
        return Unit
    }
}
