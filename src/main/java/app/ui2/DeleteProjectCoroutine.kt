/*
 * Deletes one project through the activity's repository and reports the outcome with a short
 * Toast.
 */
package app.ui2

import android.widget.Toast
import dorvaren.app.MainActivity

internal class DeleteProjectCoroutine(
    private val activity: MainActivity,
    private val project: Project
) {
    /**
     * Any exception from deleteProject is caught, and its message, which may be null, is shown in
     * the failure Toast.
     */
    suspend fun run() {
        try {
            activity.projectRepository.deleteProject(project)
            Toast.makeText(activity, "Deleted", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(activity, "Delete failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
