/*
 * Runs one of several zero-argument actions chosen by an integer kind, using up to two captured
 * values that each branch casts to the type it needs. The branches cover a semantics walk over a
 * layout node's modifier chain, a bounds lookup, opening shared preferences, recording writes for
 * each element of a scatter set, building a JSON alternative-name index, and UI callbacks that
 * flip state flags, cancel or finish a video export, or post a delayed task. Each kind must be
 * paired with captured values of the matching types, or the casts throw ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dorvaren.app.lambdas

import androidx.collection.ScatterSet
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.SemanticsModifierNode
import androidx.compose.ui.semantics.SemanticsConfiguration
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.internal.JsonException
import kotlinx.serialization.json.internal.namingStrategy

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.toSize
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.widget.Toast
import app.ui2.SubscriptionManager
import dorvaren.app.VideoEditorActivity
import dorvaren.app.WelcomeActivity
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import app.dispatch.MultiTaskRunnable

/**
 * Arity 0 matches the () -> Any? interface, and kind is fixed at construction, so one instance
 * always runs the same branch.
 */
@Suppress("UNCHECKED_CAST")
class DispatchLambda(
    @JvmField val kind: Int,
    @JvmField val captured: Any?,
    @JvmField val captured2: Any?,
) : Lambda<Any?>(0), () -> Any? {

    override fun invoke(): Any? = when (kind) {

        // Visits every node with kind bit 8 along the chain, walking delegated children with a stack.
        2 -> {
            val chain = (captured as LayoutNode).nodes
            // When the head's aggregateChildKindSet lacks bit 8, nothing is visited and the branch
            // returns Unit at once.
            if ((chain.head.aggregateChildKindSet and 8) != 0) {
                // Traversal goes from tail to head by following parent links.
                var chainNode: Modifier.Node? = chain.tail
                while (chainNode != null) {
                    if ((chainNode.kindSet and 8) != 0) {
                        var bottom: Modifier.Node? = chainNode
                        var stack: MutableVector<Modifier.Node>? = null
                        while (bottom != null) {
                            // A semantics node ends this path of the descent, because its
                            // delegates are not scanned.
                            if (bottom is SemanticsModifierNode) {
                                val configRef = captured2 as Ref.ObjectRef<Any?>
                                // When shouldClearDescendantSemantics is true, a new object replaces the shared one in
                                // configRef, so later nodes reuse the newest object.
                                if (bottom.shouldClearDescendantSemantics) {
                                    val config = SemanticsConfiguration()
                                    configRef.element = config
                                    config.isClearingSemantics = true
                                }
                                if (bottom.shouldMergeDescendantSemantics) (configRef.element as SemanticsConfiguration).isMergingSemanticsOfDescendants = true
                                // applySemantics receives whichever object configRef holds now, possibly one made
                                // for an earlier node.
                                with(bottom) { (configRef.element as SemanticsConfiguration).applySemantics() }
                            } else if ((bottom.kindSet and 8) != 0
                                && bottom is DelegatingNode) {
                                // Scans the delegate's child list. The first match becomes bottom
                                // and is visited next. From the second match on, the pending first
                                // match and every later match go on the stack. Example: matches A,
                                // B and C leave the stack as [A, B, C], which is popped as C, then
                                // B, then A.
                                var delegateNode: Modifier.Node? = bottom.delegate
                                var matchCount = 0
                                while (delegateNode != null) {
                                    if ((delegateNode.kindSet and 8) != 0) {
                                        if (++matchCount == 1) {
                                            bottom = delegateNode
                                        } else {
                                            if (stack == null) {
                                                // The stack is created lazily with room for 16
                                                // entries, and only when a node has two or more
                                                // matching delegates.
                                                stack = MutableVector(arrayOfNulls<Modifier.Node>(16), 0)
                                            }
                                            if (bottom != null) {
                                                stack.add(bottom)
                                                bottom = null
                                            }
                                            stack.add(delegateNode)
                                        }
                                    }
                                    delegateNode = delegateNode.child
                                }
                                // This skips the pop, so the single match becomes the next node
                                // handled.
                                if (matchCount == 1) continue
                            }
                            // With zero or several matches, or after a semantics node, the next
                            // node comes from the top of the stack. An empty stack ends the
                            // descent for this chain node.
                            bottom = if (stack == null || stack.isEmpty()) null else stack.removeAt(stack.size - 1)
                        }
                    }
                    chainNode = chainNode.parent
                }
            }
            Unit
        }

        5 -> {
            var found = captured as Rect?
            if (found == null) {
                // Example: an attached node of size 100 x 40 yields Rect(0, 0, 100, 40), anchored
                // at the node's own origin.
                val coordinates = captured2 as LayoutCoordinates
                // A captured value wins. Otherwise one is derived from coordinates only when isAttached
                // is true, else null.
                found = if (coordinates.isAttached) Rect(Offset.Zero, coordinates.size.toSize()) else null
            }
            found
        }

        10 -> {
            // Opens the preference file named by captured2 in private mode and returns it without
            // keeping the Context.
            val sharedPreferences: SharedPreferences =
                (captured as Context).getSharedPreferences(captured2 as String, Context.MODE_PRIVATE)
            sharedPreferences
        }

        // Calls recordWriteOf for every element stored in the set's occupied slots.
        11 -> {
            val set = captured as ScatterSet<Any?>
            val keys = set.elements
            val metadata = set.metadata
            // Each metadata word describes 8 slots, low byte first, and keys[(i shl 3) + j] holds
            // the element for byte j of word i. Because lastIndex is size minus 2, the final word
            // is never read.
            val lastIndex = metadata.size - 2
            if (lastIndex >= 0) {
                var i = 0
                while (true) {
                    var slot = metadata[i]
                    // A word whose masked test equals the mask is skipped whole, without visiting
                    // any of its slots.
                    if (((slot.inv() shl 7) and slot and -9187201950435737472L) != -9187201950435737472L) {
                        // count is 8 for words before lastIndex and 7 at lastIndex, where i -
                        // lastIndex is 0 and its inverted sign bit is 1. Example: with a metadata
                        // size of 3, lastIndex is 1, so word 0 checks 8 slots and word 1 checks 7.
                        val count = 8 - ((i - lastIndex).inv() ushr 31)
                        for (j in 0 until count) {
                            // A low byte under 128 marks a stored element. The !! below makes a
                            // null element throw.
                            if ((slot and 0xFFL) < 128L) {
                                val key = keys[(i shl 3) + j]
                                (captured2 as ControlledComposition).recordWriteOf(key!!)
                            }
                            slot = slot shr 8
                        }
                        // A count of 7 only occurs at lastIndex, so this break and the check below
                        // both end the loop at the same word.
                        if (count != 8) break
                    }
                    if (i == lastIndex) break
                    i++
                }
            }
            Unit
        }
        15 -> {
            // LinkedHashMap keeps the names in the order they were inserted.
            val nameToIndexMap: MutableMap<String, Int> = LinkedHashMap()
            val descriptor = captured as SerialDescriptor
            descriptor.namingStrategy(captured2 as Json)
            for (i in 0 until descriptor.elementsCount) {
                // An element with no JsonNames annotation, or with more than one, gets null from
                // singleOrNull and adds no names.
                val names = descriptor.getElementAnnotations(i).asSequence()
                    .filterIsInstance<JsonNames>()
                    .singleOrNull()
                    ?.names
                if (names != null) {
                    for (name in names) {
                        val collision: Int? = nameToIndexMap[name]
                        // Any name already in the map throws, including a name listed twice for
                        // the same element, because the check does not compare indices.
                        if (collision != null) {
                            throw JsonException("The suggested name '$name' for property "
                                    + "${descriptor.getElementName(i)} is already one of the names "
                                    + "for property ${descriptor.getElementName(collision)} in $descriptor")
                        }
                        nameToIndexMap[name] = i
                    }
                }
            }
            // An empty result is returned as emptyMap() instead of the LinkedHashMap.
            nameToIndexMap.ifEmpty { emptyMap() }
        }
        // The flag is cleared before the callback runs, so the callback sees the new value.
        20 -> {
            (captured2 as MutableState<Any?>).value = false
            (captured as () -> Any?).invoke()
            Unit
        }
        // Clears the first flag, then sets the second.
        21 -> {
            (captured as MutableState<Any?>).value = false
            (captured2 as MutableState<Any?>).value = true
            Unit
        }
        // The flag is set before onPaywallCancelled is called, so the handler sees it as true.
        22 -> {
            (captured2 as MutableState<Any?>).value = true
            (captured as SubscriptionManager).onPaywallCancelled()
            Unit
        }
        // Records the cancellation in the shared BooleanRef, cancels and drops any transformer,
        // then stops progress updates, closes the progress dialog, turns off screen wake and shows
        // a toast.
        23 -> {
            Log.d("VideoEditor", "Export cancelled by user")
            (captured as Ref.BooleanRef).element = true
            val activity = captured2 as VideoEditorActivity
            val exporter = activity.videoExporter
            // Nothing is cancelled when videoExporter is null. When an exporter exists,
            // transformer is set to null even if it was already null.
            if (exporter != null) {
                exporter.transformer?.cancel()
                exporter.transformer = null
            }
            activity.stopProgressUpdates()
            activity.exportProgressDialog?.dismiss()
            activity.disableScreenWake()
            Toast.makeText(activity, "Export cancelled", Toast.LENGTH_SHORT).show()
            Unit
        }
        24 -> {
            Log.d(
                "VideoEditor",
                "Debug summary dismissed, showing normal completion flow"
            )
            // A null Uri becomes fixed placeholder text, so onExportComplete always receives a
            // non-null string.
            val exportedVideoUri = (captured2 as Ref.ObjectRef<Any?>).element as Uri?
            val videoUriString = exportedVideoUri?.toString() ?: "No video URI available"
            (captured as VideoEditorActivity).onExportComplete(videoUriString)
            Unit
        }
        25 -> {
            val activity = captured as WelcomeActivity
            // Posts a MultiTaskRunnable of kind 26, built from the activity and captured2, on the
            // title view's queue to run after 250 ms.
            activity.tvWelcomeTitle.postDelayed(
                MultiTaskRunnable(26, activity, captured2 as String), 250L,
            )
            Unit
        }

        else -> {
            // Any other kind does nothing and returns Unit.
            Unit
        }
    }
}
