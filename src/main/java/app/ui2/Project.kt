package app.ui2

/**
 * Data class equality and copy cover every field, timestamps included.
 */
data class Project(
    val id: String,
    val name: String,
    val videoPath: String,
    val videoUri: String,
    val thumbnailPath: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val duration: Long,
    val subtitleCount: Int
)
