package app.ui2

import dorvaren.app.VideoEditorActivity
import kotlinx.coroutines.delay

internal suspend fun VideoEditorActivity.editorStartCoroutine() {
    // If the coroutine is cancelled during this pause, startExport never runs.
    delay(300L)
    startExport()
}
