package app.text

import mutation.Priority
import mutation.PriorityMutex
import tasks.TaskScope

internal class UserInputCapture(
    internal val owner: ScrollTarget,
    private val action: suspend Any?.() -> Unit
) : suspend (TaskScope) -> Unit {
    /**
     * Fixed at UserInput, so every invocation contends for the owner's mutex at that same
     * priority.
     */
    internal val inputSource: Priority = Priority.UserInput

    override suspend fun invoke(scope: TaskScope) {
        val mutex: PriorityMutex = owner.mutex
        // Runs the action on the owner's scope while holding the mutex at user-input priority
        mutex.mutateWith(owner.scope, inputSource, action)
    }
}
