/*
 * Room database for one table, projects. It builds the SQLite open helper around SchemaDelegate,
 * which calls onOpened back when the database opens. It hands out a single lazily built
 * ProjectDao_Impl wired with its insert, delete and update helpers. It also empties the table on
 * request.
 */
package dorvaren.app

import app.bridge.SchemaDelegate
import app.ui2.ProjectDao_Impl
import app.db.ProjectInserter
import app.db.ProjectStatementHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.util.Collections
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.RoomOpenHelper
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker

public class AppDatabase_Impl : AppDatabase() {
    @Volatile
    @JvmField
    public var _projectDao: ProjectDao_Impl? = null

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // The two hex strings are passed to RoomOpenHelper exactly as given, alongside the
        // SchemaDelegate that receives the open callbacks.
        val _openCallback: RoomOpenHelper = RoomOpenHelper(config, SchemaDelegate(this),
            "9471e31287c0e1974a5a8090794923ba",
            "de7c64a0945659f8aada45ca822e170d")
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration(config.context, config.name, _openCallback,
            false, false))
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        // The empty maps mean no shadow tables or view links, so only changes to projects are
        // tracked.
        return InvalidationTracker(this, HashMap(0), HashMap(0), "projects")
    }

    override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): MutableList<Migration> {
        return mutableListOf<Migration>()
    }

    override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
        return HashSet<Class<out AutoMigrationSpec>>()
    }

    override fun getRequiredTypeConverters(): MutableMap<Class<*>, List<Class<*>>> {
        val __map: MutableMap<Class<*>, List<Class<*>>> = HashMap<Class<*>,
            List<Class<*>>>()
        // ProjectDao_Impl is registered with an empty list of type converters.
        __map.put(ProjectDao_Impl::class.java, Collections.emptyList())
        return __map
    }

    public override fun projectDao(): ProjectDao_Impl {
        if (this._projectDao != null) {
            return this._projectDao!!
        } else {
            synchronized(this) {
                if (this._projectDao == null) {
                    val dao = ProjectDao_Impl()
                    dao.__db = this
                    dao.__insertionAdapterOfProject = ProjectInserter(this)
                    // The same helper class serves both deletion and update; the integer argument
                    // is the only thing that distinguishes the two instances.
                    dao.__deletionAdapterOfProject = ProjectStatementHelper(this, 1)
                    dao.__updateAdapterOfProject = ProjectStatementHelper(this, 2)
                    this._projectDao = dao
                }
                return this._projectDao!!
            }
        }
    }

    override fun clearAllTables() {
        // This throws when called on the main thread, because the delete and VACUUM below block.
        super.assertNotMainThread()
        val _db = super.openHelper.writableDatabase
        try {
            super.beginTransaction()
            _db.execSQL("DELETE FROM `projects`")
            super.setTransactionSuccessful()
        } finally {
            // Ending the transaction without setTransactionSuccessful, as when execSQL throws,
            // rolls the delete back.
            super.endTransaction()
            // The checkpoint cursor is closed at once; it is run only for its side effect of
            // flushing the WAL into the main file.
            _db.query("PRAGMA wal_checkpoint(FULL)").close()
            // SQLite refuses VACUUM inside a transaction, so it is skipped when a caller's outer
            // transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM")
            }
        }
    }

    /**
     * Called by SchemaDelegate when the database is opened.
     */
    internal fun onOpened(db: SupportSQLiteDatabase) {
        // mDatabase is set before the invalidation tracker starts on this connection, and
        // registered callbacks run last.
        mDatabase = db
        internalInitInvalidationTracker(db)
        mCallbacks?.forEach { it.onOpen(db) }
    }
}
