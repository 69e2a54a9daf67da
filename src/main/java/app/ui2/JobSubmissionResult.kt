package app.ui2

/**
 * Result object for a job submission.
 */
data class JobSubmissionResult(
    val success: Boolean,
    val jobId: String? = null,
    val jobUrl: String? = null,
    val successfulBaseUrl: String? = null,
    val clientNextAction: String? = null,
    val errorMessage: String? = null
) {
    /** The failure form the submitter builds. */
    constructor(success: Boolean, error: String) : this(success, errorMessage = error)
}
