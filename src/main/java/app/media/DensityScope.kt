package app.media

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class DensityScope(
    private val node: InputNode,
    private val completion: Continuation<Any?>
) : PointerEventScope, b1.b_2 by node, Continuation<Any?> {
    
    // State fields
    var mode: PointerMode = PointerMode.Main
    /**
     * Set by setModeAndAwait; the timeout job resumes it with a TimeoutFailure.
     */
    var continuation: CancellableContinuation<Any?>? = null

    override val context: CoroutineContext
        get() = EmptyCoroutineContext
    
    // Half of the amount by which the minimum touch target exceeds the node's bounds
    val center: Long
        get() {
            val size = node.e0(G0.f_2.r(node).s.c())
            val offset = node.boundsSize
            // The high 32 bits of boundsSize feed the first term and the low 32 bits the second;
            // gaps clamp at 0, so 48 against 40 gives 4.
            return a.a_2.f(
                kotlin.math.max(0f, n0.f_2.d(size) - (offset shr 32).toInt()) / 2f,
                kotlin.math.max(0f, n0.f_2.b(size) - (offset and 0xFFFFFFFF).toInt()) / 2f
            )
        }
    
    // The view configuration of the node's layout node
    val config: H0.S0_2
        get() = G0.f_2.r(node).s
    
    // Runs the block; the pending continuation fails once the timeout has passed
    suspend fun runWithTimeout(
        timeoutMs: Long,
        block: suspend DensityScope.() -> Any
    ): Any {
        // If timeout is already expired, resume immediately
        if (timeoutMs <= 0) {
            // Fails only an already pending continuation; the timer still starts and the block
            // still runs.
            continuation?.resumeWith(Result.failure(TimeoutFailure(timeoutMs)))
        }
        
        // Launch timeout handler
        val timeoutJob = node.coroutineScope.launch {
            // Launched in the node's scope rather than as a child of the caller's coroutine.
            ResumeAfterDelay(timeoutMs, this@DensityScope)()
        }
        
        try {
            return this@DensityScope.block()
        } finally {
            // Cancel timeout when done
            timeoutJob.cancel(TimeoutCancelled)
        }
    }
    
    // Like runWithTimeout, but returns null when the timeout has passed
    suspend fun tryRunWithTimeout(
        timeoutMs: Long,
        block: suspend DensityScope.() -> Any
    ): Any? {
        return try {
            runWithTimeout(timeoutMs, block)
        } catch (e: TimeoutFailure) {
            // Only TimeoutFailure becomes null; other exceptions propagate.
            null
        }
    }
    
    // Stores the mode and suspends until the stored continuation is resumed
    suspend fun setModeAndAwait(
        mode: PointerMode
    ): Any? {
        return suspendCancellableCoroutine { cont ->
            this.mode = mode
            // Stored so the timeout job can fail this wait.
            continuation = cont
        }
    }

    override fun resumeWith(result: Result<Any?>) {
        // Unregister from the node before handing the result on
        synchronized(node.activeScopes) {
            node.activeScopes.remove(this)
        }
        completion.resumeWith(result)
    }
}
