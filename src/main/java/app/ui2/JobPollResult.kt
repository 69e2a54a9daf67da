/*
 * The outcome of polling a job: a success flag, plus optional segments and an error message.
 */
package app.ui2

data class JobPollResult(
    val success: Boolean,
    val segments: List<JobSegment>? = null,
    val errorMessage: String? = null,
)
