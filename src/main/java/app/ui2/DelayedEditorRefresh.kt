/*
 * Suspends for 350 milliseconds, then refreshes the editor, swallowing any exception thrown.
 */
package app.ui2

import dorvaren.app.VideoEditorActivity
import kotlinx.coroutines.delay

internal suspend fun VideoEditorActivity.delayedEditorRefresh() {
    try {
        delay(350L)
        refreshEditor()
    } catch (_: Exception) {
    }
}
