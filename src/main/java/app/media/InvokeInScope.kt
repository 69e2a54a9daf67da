package app.media

class InvokeInScope(
    private val scope: InputNode
) {
    /**
     * Calls the node's handler, passing the node itself.
     */
    suspend operator fun invoke() {
        scope.handler(scope)
    }
}
