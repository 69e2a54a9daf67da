@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.media

import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl as InputNode

class InvokeInScope(
    private val scope: InputNode
) {
    /**
     * Calls the node's handler, passing the node itself.
     */
    suspend operator fun invoke() {
        scope.pointerInputHandler.invoke(scope)
    }
}
