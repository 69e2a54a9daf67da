package app.ui2

/**
 * Response returned when a job is submitted.
 */
data class JobSubmissionResponse(
    val job_id: String,
    val job_url: String,
    val client_next_action: String?
) {
    // The names the submitter reads: the job id, the job store's URL and the next client action
    val jobId get() = job_id
    val jobUrl get() = job_url
    val clientNextAction get() = client_next_action

    /**
     * Prints all three fields, including job_url, in data-class form.
     */
    override fun toString(): String {
        return "JobSubmissionResponse(job_id=$job_id, job_url=$job_url, client_next_action=$client_next_action)"
    }
}
