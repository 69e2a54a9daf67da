package app.ui2

// Result classes for job status polling
data class JobStatusResult(
    val success: Boolean,
    val status: String? = null,
    val segments: List<JobSegment>? = null,
    val errorMessage: String? = null
)
