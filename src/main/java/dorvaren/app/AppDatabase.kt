/*
 * Exposes ProjectDao as the database's only entry point for project rows. exportSchema false means
 * Room writes no schema file for version 1.
 */
package dorvaren.app

import androidx.room.Database
import androidx.room.RoomDatabase
import app.ui2.Project
import app.ui2.ProjectDao

/**
 * The app's Room database: one table, "projects". Room.databaseBuilder finds its implementation,
 * AppDatabase_Impl, by name.
 */
@Database(entities = [Project::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun projectDao(): ProjectDao
}
