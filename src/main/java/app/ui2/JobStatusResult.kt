package app.ui2

// Result classes for job status polling
data class JobStatusResult(
    val success: Boolean,
    val status: String? = null,
    val segments: List<app.ui2.models.alignment.AlignmentSegment>? = null,
    val errorMessage: String? = null
)
