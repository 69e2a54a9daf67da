package app.ui2

/**
 * For the Java continuation frames (ProcessContinuation, ProcessContinuation2) of suspend functions
 * that return a Result: the finished value boxed as a Result, as the compiler's own frames box it.
 */
object ContinuationResults {
    @JvmStatic
    @JvmName("box")
    fun box(value: Result<Any?>): Any = value
}
