/*
 * Room entity for the projects table, one row per project keyed by its string id.
 */
package app.ui2

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "projects")
data class Project(
    @PrimaryKey val id: String,
    val name: String,
    val videoPath: String,
    val videoUri: String,
    val thumbnailPath: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val duration: Long,
    val subtitleCount: Int
)
