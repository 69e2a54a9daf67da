/*
 * Returns the no-backup files directory of the given context.
 */
package app.bridge

import android.content.Context
import java.io.File

object NoBackupDirProvider {
    fun getNoBackupDir(context: Context): File = context.noBackupFilesDir
}
