/*
 * Keeps the projects table in step with schema version 1. Room calls createAllTables on a new
 * database, dropAllTables when it drops the schema, and onOpen after opening. onValidateSchema
 * compares the live table with the column list written out here.
 */
package app.bridge

import androidx.room.RoomOpenHelper
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import dorvaren.app.AppDatabase_Impl

/**
 * Room's schema delegate for AppDatabase (version 1): creates, drops and checks the "projects" table.
 */
class SchemaDelegate(private val database: AppDatabase_Impl) : RoomOpenHelper.Delegate(1) {
    override fun createAllTables(db: SupportSQLiteDatabase) {
        // The columns and their order must match the insert and update statements in
        // ProjectInserter and ProjectStatementHelper and the list checked in onValidateSchema, or
        // validation fails on open.
        db.execSQL("CREATE TABLE IF NOT EXISTS `projects` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `videoPath` TEXT NOT NULL, `videoUri` TEXT NOT NULL, `thumbnailPath` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `subtitleCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    }

    override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `projects`")
    }

    override fun onCreate(db: SupportSQLiteDatabase) {}

    override fun onOpen(db: SupportSQLiteDatabase) {
        // Passes the opened database on to the database object's onOpened.
        database.onOpened(db)
    }

    override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // Sized for the nine columns of the table.
        val columns = HashMap<String, TableInfo.Column>(9)
        for ((name, type, notNull) in listOf(
            Triple("id", "TEXT", true), Triple("name", "TEXT", true), Triple("videoPath", "TEXT", true),
            Triple("videoUri", "TEXT", true), Triple("thumbnailPath", "TEXT", false),
            Triple("createdAt", "INTEGER", true), Triple("updatedAt", "INTEGER", true),
            Triple("duration", "INTEGER", true), Triple("subtitleCount", "INTEGER", true))) {
            // The primary-key position is 1 for id and 0 for every other column, and no column has
            // a default value.
            columns[name] = TableInfo.Column(name, type, notNull, if (name == "id") 1 else 0, null, TableInfo.CREATED_FROM_ENTITY)
        }
        // The expected table has no foreign keys and no indices.
        val expected = TableInfo("projects", columns, HashSet(0), HashSet(0))
        // Reads the table as it exists on disk, so the comparison sees its real columns.
        val existing = TableInfo.read(db, "projects")
        // On a mismatch the result carries both table descriptions, which Room raises as an error
        // instead of opening the database.
        return if (expected == existing) RoomOpenHelper.ValidationResult(true, null)
        else RoomOpenHelper.ValidationResult(false, "projects(app.ui2.Project).\n Expected:\n$expected\n Found:\n$existing")
    }
}
