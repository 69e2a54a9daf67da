/*
 * Holds the WorkManager log tag and the SQLite side-file suffixes that accompany a database file.
 */
package app.bridge

import androidx.work.Logger

object WorkDbPaths {

    @JvmField
    val TAG: String = Logger.tagWithPrefix("WrkDbPathHelper")

    @JvmField
    val SUFFIXES: Array<String> = arrayOf("-journal", "-shm", "-wal")
}
