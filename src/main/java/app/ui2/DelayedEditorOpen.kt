/*
 * Opens a project's editor after a fixed 300 ms pause. The top-level openProjectAfterAd builds a
 * DelayedEditorOpen and runs it inside the caller's coroutine, so the caller's scope decides when
 * the wait is abandoned.
 */
package app.ui2

import dorvaren.app.MainActivity
import kotlinx.coroutines.delay

/**
 * Waits 300 ms, then opens the editor for the given project.
 */
class DelayedEditorOpen(private val activity: MainActivity, private val project: Project) {
    suspend fun run() {
        // delay is cancellable: if the calling coroutine is cancelled during the wait, the editor
        // is never opened.
        delay(300)
        activity.openVideoEditor(project)
    }
}

/** After a project-tap ad closes: the editor opens on the project. */
suspend fun openProjectAfterAd(activity: MainActivity, project: Project) = DelayedEditorOpen(activity, project).run()
