/*
 * Holds a job's status and segments; the history and timestamp default to null.
 */
package app.ui2

data class JobStatusResponse(
    val status: String?,
    val segments: kotlin.collections.List<JobSegment>?,
    val status_history: kotlin.collections.List<Any?>? = null,
    val timestamp: kotlin.String? = null,
)
