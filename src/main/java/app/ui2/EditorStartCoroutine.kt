package app.ui2

import dorvaren.app.VideoEditorActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun VideoEditorActivity.editorStartCoroutine() {
    // If the coroutine is cancelled during this pause, startExport never runs.
    delay(300L)
    startExport()
}

/** The launch block VideoEditorAction starts when the export ad closes. */
fun EditorStartCoroutine(activity: VideoEditorActivity): suspend CoroutineScope.() -> Unit = { activity.editorStartCoroutine() }
