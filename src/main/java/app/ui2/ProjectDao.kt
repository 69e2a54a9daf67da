/*
 * Declares the projects table's reads and writes for Room: four suspending one-shot calls and one
 * Flow that re-emits the whole list.
 */
package app.ui2

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * The project rows. Room's generated implementation is ProjectDao_Impl.
 */
@Dao
interface ProjectDao {
    /**
     * REPLACE deletes any row with the same primary key before inserting, so this both adds new
     * projects and overwrites existing ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(project: Project)

    @Update
    suspend fun update(project: Project)

    @Delete
    suspend fun delete(project: Project)

    /**
     * The result is null when no row has that id.
     */
    @Query("SELECT * FROM projects WHERE id = :id")
    suspend fun findById(id: String): Project?

    @Query("SELECT * FROM projects ORDER BY updatedAt DESC")
    fun observeAllProjects(): Flow<List<Project>>
}
