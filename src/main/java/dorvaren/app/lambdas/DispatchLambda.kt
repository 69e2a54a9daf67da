package dorvaren.app.lambdas

import E.K_2
import E.i_2
import E.k
import E0.W_2
import E0.X_2
import F.S_2
import G0.P
import G0.m0_2
import G0.q0_2
import G0.r0_2
import H0.J0_2
import H0.L0_2
import V.V0_2
import V.a0_2
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast
import androidx.compose.ui.platform.AndroidComposeView
import com.google.android.gms.internal.play_billing.H0_2
import core.BillingManager
import dorvaren.app.VideoEditorActivity
import dorvaren.app.WelcomeActivity
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import app.dispatch.MultiTaskRunnable

@Suppress("UNCHECKED_CAST")
class DispatchLambda(
    @JvmField val kind: Int,
    @JvmField val captured: Any?,
    @JvmField val captured2: Any?,
) : Lambda<Any?>(0), () -> Any? {

    /**
     * Selects the body by kind; each kind reads captured and captured2 as the types it expects, so
     * a wrong pairing fails with a ClassCastException.
     */
    override fun invoke(): Any? = when (kind) {

        0 -> {
            val stateT = (captured as V0_2<*>).value as i_2
            val stateK = captured2 as K_2
            val d = (stateK.b.e as F.C_2).value as O5.d_2
            val tracker = S_2(d, stateT)
            k(stateK, stateT, tracker)
        }
        1 -> {
            val stateV = (captured as V0_2<*>).value as G.v_2
            val stateH = captured2 as G.H_2
            val d = (stateH.c.f as F.C_2).value as O5.d_2
            val tracker = S_2(d, stateV)
            G.w_2(stateH as G.e_2, stateV, tracker)
        }

        // Visits every node with kind bit 8 along the chain, walking delegated children with a stack.
        2 -> {
            val node = (captured as G0.G_2).v
            // Scans the chain only when some node below carries kind bit 8.
            if (((node.f as h0.n_2).`getAggregateChildKindSet$ui_release`() and 8) != 0) {
                var c: h0.n_2? = node.e as r0_2
                while (c != null) {
                    if ((c.`getKindSet$ui_release`() and 8) != 0) {
                        var bottom: h0.n_2? = c
                        var stack: X.d_2? = null
                        while (bottom != null) {
                            if (bottom is q0_2) {
                                val drawer = captured2 as Ref.ObjectRef<Any?>
                                // When x() is true, a new object replaces the shared one in
                                // drawer, so later nodes reuse the newest object.
                                if (bottom.x()) {
                                    val i = M0.i_2()
                                    drawer.element = i
                                    i.c = true
                                }
                                if (bottom.k0()) (drawer.element as M0.i_2).b = true
                                // G receives whichever object drawer holds now, possibly one made
                                // for an earlier node.
                                bottom.G(drawer.element as M0.i_2)
                            } else if ((bottom.`getKindSet$ui_release`() and 8) != 0
                                && bottom is G0.m_2) {
                                var cc: h0.n_2? = bottom.b
                                var n = 0
                                while (cc != null) {
                                    if ((cc.`getKindSet$ui_release`() and 8) != 0) {
                                        // The first matching child becomes the next node directly.
                                        // A second match pushes both onto the stack, so siblings
                                        // are visited from the stack.
                                        if (++n == 1) {
                                            bottom = cc
                                        } else {
                                            if (stack == null) {
                                                // The stack is allocated only when a node has two or
                                                // more matching children; it starts with 16 slots.
                                                stack = X.d_2(arrayOfNulls<h0.n_2>(16))
                                            }
                                            if (bottom != null) {
                                                stack.b(bottom)
                                                bottom = null
                                            }
                                            stack.b(cc)
                                        }
                                    }
                                    cc = cc.`getChild$ui_release`()
                                }
                                // Exactly one matching child: descend into it without popping the
                                // stack.
                                if (n == 1) continue
                            }
                            // Takes the next pending node from the stack; null ends this subtree.
                            bottom = G0.f_2.f(stack)
                        }
                    }
                    c = c.`getParent$ui_release`()
                }
            }
            Unit
        }

        3 -> {
            val outer = captured as G0.O
            // Prefers the placement scope from the layer's chain and falls back to the one from
            // J_2.
            val scope = outer.a().o?.i ?: G0.J_2.a(outer.a).placementScope
            val b = captured2 as G0.M_2
            val layerBlock = b.B
            val layer = b.C
            if (layer != null) {
                val rawLayer = outer.a()
                val position = b.D
                val zIndex = b.E
                // Each branch runs X_2.a before placing, and converts position with rawLayer.e.
                X_2.a(scope, rawLayer)
                rawLayer.V0(b1.g_2.c(position, rawLayer.e), zIndex, layer)
            } else if (layerBlock == null) {
                val rawLayer = outer.a()
                val position = b.D
                val zIndex = b.E
                X_2.a(scope, rawLayer)
                rawLayer.V(b1.g_2.c(position, rawLayer.e), zIndex, null)
            } else {
                val rawLayer = outer.a()
                val position = b.D
                val zIndex = b.E
                X_2.a(scope, rawLayer)
                rawLayer.V(b1.g_2.c(position, rawLayer.e), zIndex, layerBlock)
            }
            Unit
        }

        4 -> {
            val c = (captured as m0_2).a.k()
            if (c != null) {
                c.invoke(P(captured2 as G0.Q_2))
            }
            Unit
        }

        5 -> {
            var found = captured as n0.d_2?
            if (found == null) {
                val coordinates = captured2 as E0.v_2
                // A captured value wins. Otherwise one is derived from coordinates only when n()
                // is true, else null.
                found = if (coordinates.n()) L3.f_2.d(0L, L3.f_2.V(coordinates.q())) else null
            }
            found
        }

        6 -> AndroidComposeView.a(captured as AndroidComposeView, captured2 as KeyEvent)

        7 -> {
            val scrollScope = captured as J0_2
            val valueK = scrollScope.e
            val valueV = scrollScope.f
            val oldK = scrollScope.c
            val oldV = scrollScope.d
            // A delta stays zero unless both the current and previous values exist.
            val deltaK = if (valueK != null && oldK != null)
                             (valueK.a.invoke() as Number).toFloat() - oldK else 0f
            val deltaV = if (valueV != null && oldV != null)
                             (valueV.a.invoke() as Number).toFloat() - oldV else 0f

            if (deltaK != 0f || deltaV != 0f) {
                val delegate = captured2 as H0.J_2
                val semanticsNode = delegate.E(scrollScope.a)
                val info = delegate.t().f(delegate.n) as L0_2?
                if (info != null) {
                    // An IllegalStateException while setting bounds only skips the bounds update.
                    try {
                        val nodeInfo = delegate.o
                        if (nodeInfo != null) {
                            val rect = delegate.k(info)
                            nodeInfo.a.setBoundsInScreen(rect)
                        }
                    } catch (e: IllegalStateException) {
                    }
                }
                // Invalidation runs on any nonzero delta, even without node info.
                delegate.d.invalidate()

                val s = delegate.t().f(semanticsNode) as L0_2?
                if (s != null) {
                    val o = s.a
                    if (o != null) {
                        val coords = o.c
                        if (coords != null) {
                            if (valueK != null) {
                                delegate.q.i(semanticsNode, valueK)
                            }
                            if (valueV != null) {
                                delegate.r.i(semanticsNode, valueV)
                            }
                            delegate.A(coords)
                        }
                    }
                }
            }
            // Previous values are stored even when nothing changed, so the next call compares
            // against the latest.
            if (valueK != null) scrollScope.c = valueK.a.invoke() as Float
            if (valueV != null) scrollScope.d = valueV.a.invoke() as Float
            Unit
        }

        8 -> {
            val p = captured as K.p_2?
            val f = if (p != null) {
                val errorList = p.d
                // With no pending entries the cached p.c is reused. Otherwise it is rebuilt, and
                // every entry runs against the new scope before f().
                val built = if (errorList.isEmpty()) {
                    p.c
                } else {
                    val scope = O0.c_2()
                    scope.b(p.a)
                    val composable = K.k(scope)
                    for (i in 0 until errorList.size) (errorList[i] as (Any?) -> Any?).invoke(composable)
                    scope.f()
                }
                p.c = built
                built
            } else null
            // Falls back to captured2 when p is null or nothing was built.
            f ?: (captured2 as O0.f_2?)
        }
        9 -> {
            val tracker = (captured as L2.d_2).a
            val listener = captured2 as L2.b_2
            synchronized(tracker.c) {
                // d() runs only when this removal emptied the set. Removing an absent listener
                // does nothing.
                if (tracker.d.remove(listener) && tracker.d.isEmpty()) {
                    tracker.d()
                }
            }
            Unit
        }
        10 -> {
            val sharedPreferences: SharedPreferences =
                (captured as Context).getSharedPreferences(captured2 as String, Context.MODE_PRIVATE)
            sharedPreferences
        }

        // Calls A for every element stored in the set's occupied slots.
        11 -> {
            val g = captured as v.B_2
            val keys = g.b
            val dataN = g.a
            // Each word holds eight slot bytes. Arrays shorter than two words visit nothing.
            val lastIndex = dataN.size - 2
            if (lastIndex >= 0) {
                var i = 0
                while (true) {
                    var slot = dataN[i]
                    // Skips a word when the mask test finds no occupied byte in it.
                    if (((slot.inv() shl 7) and slot and -9187201950435737472L) != -9187201950435737472L) {
                        // Gives 8 for every word before lastIndex and 7 for the last word. For
                        // example, i == lastIndex makes (0).inv() ushr 31 equal 1.
                        val count = 8 - ((i - lastIndex).inv() ushr 31)
                        for (j in 0 until count) {
                            // A byte below 128 marks an occupied slot.
                            if ((slot and 0xFFL) < 128L) {
                                // The key index is word*8 + byte. For example, i=2 and j=3 read
                                // keys[19].
                                val key = keys[(i shl 3) + j]
                                (captured2 as V.v_2).A(key)
                            }
                            slot = slot shr 8
                        }
                        // Only the last word gives a count below 8, so the loop ends there.
                        if (count != 8) break
                    }
                    if (i == lastIndex) break
                    i++
                }
            }
            Unit
        }
        12 -> H0_2.m(captured as String, e6.b_2.b, *emptyArray<e6.e_2>(),
                     c6.c_2(captured2 as c6.d_2, 1))

        13 -> {
            val serializer = captured as g6.u_2
            var descriptor = serializer.c as e6.e_2?
            if (descriptor == null) {
                val entries = serializer.b as Array<Enum<*>>
                val built = g6.t_2(captured2 as String, entries.size)
                descriptor = built
                // Element names follow enum declaration order.
                for (entry in entries) {
                    built.j(entry.name, false)
                }
            }
            descriptor
        }
        14 -> H0_2.m(captured as String, e6.m_2.e, *emptyArray<e6.e_2>(),
                     e6.g_2(captured2 as g6.u_2, 3))
        15 -> {
            val nameToIndexMap: MutableMap<String, Int> = LinkedHashMap()
            val descriptor = captured as e6.e_2
            // This runs before the scan of element annotations.
            i6.l.o(descriptor, captured2 as h6.b_2)
            for (i in 0 until descriptor.e()) {
                val names = descriptor.g(i).asSequence()
                    .filterIsInstance<h6.v_2>()
                    .singleOrNull()
                    ?.names()
                if (names != null) {
                    for (name in names) {
                        // Two properties suggesting the same name throw instead of silently
                        // overwriting the mapping.
                        val collision: Int? = nameToIndexMap[name]
                        if (collision != null) {
                            throw c6.f_2("The suggested name '$name' for property "
                                    + "${descriptor.f(i)} is already one of the names "
                                    + "for property ${descriptor.f(collision)} in $descriptor")
                        }
                        nameToIndexMap[name] = i
                    }
                }
            }
            // Returns emptyMap() when no property suggests a name.
            nameToIndexMap.ifEmpty { emptyMap() }
        }
        16 -> {
            (captured as io.sentry.android.sqlite.c_2).a.k(captured2 as String)
            Unit
        }
        17 -> (captured as io.sentry.android.sqlite.c_2).a.U(captured2 as n2.f_2)
        18 -> {
            (captured as l0.c_2).c.invoke(captured2 as l0.d_2)
            Unit
        }
        19 -> {
            (captured as Ref.ObjectRef<Any?>).element = (captured2 as m0.p_2).p0()
            Unit
        }

        20 -> {
            (captured2 as a0_2<Any?>).value = false
            (captured as () -> Any?).invoke()
            Unit
        }
        21 -> {
            (captured as a0_2<Any?>).value = false
            (captured2 as a0_2<Any?>).value = true
            Unit
        }
        22 -> {
            (captured2 as a0_2<Any?>).value = true
            (captured as BillingManager).launch()
            Unit
        }
        23 -> {
            Log.d("VideoEditor", "Export cancelled by user")
            (captured as Ref.BooleanRef).element = true
            val activity = captured2 as VideoEditorActivity
            val exporter = activity.videoExporter
            if (exporter != null) {
                exporter.transformer?.cancel()
                exporter.transformer = null
            }
            activity.stopProgressUpdates()
            activity.exportProgressDialog?.dismiss()
            VideoEditorActivity.resetExportState(activity)
            Toast.makeText(activity, "Export cancelled", Toast.LENGTH_SHORT).show()
            Unit
        }
        24 -> {
            Log.d(
                "VideoEditor",
                "Debug summary dismissed, showing normal completion flow"
            )
            val exportedVideoUri = (captured2 as Ref.ObjectRef<Any?>).element as Uri?
            val videoUriString = exportedVideoUri?.toString() ?: "No video URI available"
            VideoEditorActivity.showExportCompletion(captured as VideoEditorActivity, videoUriString)
            Unit
        }
        25 -> {
            val activity = captured as WelcomeActivity
            // Posts kind 26 with the captured string after 250 ms.
            activity.tvWelcomeTitle.postDelayed(
                MultiTaskRunnable(26, activity, captured2 as String), 250L,
            )
            Unit
        }

        26 -> {
            (captured as V5.h_2).m(captured2)
            Unit
        }

        27 -> {
            val key = W_2.a
            (captured as Ref.ObjectRef<Any?>).element = G0.f_2.i(captured2 as z.O, key)
            Unit
        }

        else -> {
            ((captured as z2.b_2).c as A2.a_2).a(captured2 as com.applovin.impl.sdk.ad.d_2)
            Unit
        }
    }
}
