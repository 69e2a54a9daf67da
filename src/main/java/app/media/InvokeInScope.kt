/*
 * Runs a suspending pointer-input node's handler with the node as receiver, using suppressed
 * visibility checks to reach its internal members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.media

import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl

class InvokeInScope(
    private val node: SuspendingPointerInputModifierNodeImpl
) {
    suspend operator fun invoke() {
        node.pointerInputHandler.invoke(node)
    }
}
