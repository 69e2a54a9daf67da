package app.media

import kotlinx.coroutines.delay

class ResumeAfterDelay(
    private val timeoutMs: Long,
    private val owner: DensityScope
) {
    /**
     * Fails the owner's stored continuation after timeoutMs; does nothing if none is stored.
     */
    suspend operator fun invoke() {
        // Wait for the timeout
        delay(timeoutMs - 1)
        delay(1)
        
        // Resume with timeout failure
        owner.continuation?.resumeWith(Result.failure(TimeoutFailure(timeoutMs)))
    }
}
