/*
 * A Java caller hands in a raw value, and returning it as Any wraps that value in a Result object.
 */
package app.ui2

/**
 * For the Java continuation frames (FetchFileContinuation, QualityVariantsContinuation) of suspend
 * functions that return a Result: the finished value boxed as a Result, as the compiler's own frames
 * box it.
 */
object ContinuationResults {
    @JvmStatic
    @JvmName("box")
    fun box(value: Result<Any?>): Any = value
}
