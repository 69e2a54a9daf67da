/*
 * Wraps one regenerateThumbnail call on MainActivity's repository as a coroutine body; any
 * exception it throws propagates.
 */
package app.ui2

import dorvaren.app.MainActivity

internal class RegenerateThumbnailCoroutine(
    private val activity: MainActivity,
    private val projectId: String
) {
    /**
     * Only regenerates the stored thumbnail for projectId.
     */
    suspend fun run() {
        activity.projectRepository.regenerateThumbnail(projectId)
    }
}
