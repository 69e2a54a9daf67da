package dorvaren.app

import app.bridge.SchemaDelegate
import app.ui2.TranscriptionService
import dbhelper.DbHelper
import dbhelper.HelperConfig
import java.util.Collections
import dorvaren.app.lambdas.OpenHelperCallback
import persistence.DbConfig
import persistence.TableObserver
import support.ProjectInserter
import support.ProjectQuery
import support.ProjectStatementHelper

public class AppDatabase_Impl : AppDatabase() {
    @Volatile
    @JvmField
    public var _projectDao: TranscriptionService? = null

    override fun createHelper(config: DbConfig): DbHelper {
        val _openCallback: OpenHelperCallback = OpenHelperCallback(config, SchemaDelegate(this),
            "9471e31287c0e1974a5a8090794923ba",
            "de7c64a0945659f8aada45ca822e170d")
        return config.factory.create(HelperConfig(config.context, config.name, _openCallback,
            false, false))
    }

    /**
     * Only the "projects" table is tracked, with no shadow tables and no views.
     */
    override fun createTracker(): TableObserver {
        return TableObserver(this, HashMap(0), HashMap(0), "projects")
    }

    /**
     * No migrations or auto-migration specs are supplied, so this returns an empty list.
     */
    override fun buildMigrations(autoMigrationSpecs: LinkedHashMap<Any?, Any?>): MutableList<Any?> {
        return mutableListOf<Any?>()
    }

    override fun migrationSpecClasses(): Set<Class<Object>> {
        return HashSet<Class<Object>>()
    }

    override fun converterClasses(): MutableMap<Class<*>, List<Class<*>>> {
        val __map: MutableMap<Class<*>, List<Class<*>>> = HashMap<Class<*>,
            List<Class<*>>>()
        // TranscriptionService is registered with an empty list of type converters.
        __map.put(TranscriptionService::class.java, Collections.emptyList())
        return __map
    }

    /**
     * Double-checked locking. The volatile read skips the lock once the dao exists, and the
     * re-check inside the lock keeps two racing threads from building two instances.
     */
    public override fun projectDao(): TranscriptionService {
        if (this._projectDao != null) {
            return this._projectDao!!
        } else {
            synchronized(this) {
                if (this._projectDao == null) {
                    val dao = TranscriptionService()
                    // Every field is wired before the dao is published to the volatile field, so
                    // no thread can see a partly set-up instance.
                    dao.database = this
                    dao.inserter = ProjectInserter(this, 7)
                    dao.deleter = ProjectStatementHelper(this, 1)
                    dao.updater = ProjectStatementHelper(this, 2)
                    // Constructed, result not kept
                    ProjectQuery(this, 20)
                    this._projectDao = dao
                }
                return this._projectDao!!
            }
        }
    }
}
