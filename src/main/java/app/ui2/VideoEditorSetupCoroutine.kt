package app.ui2

import dorvaren.app.VideoEditorActivity

/**
 * Collects subscriptionState without acting on emissions; it suspends for as long as the flow keeps
 * emitting.
 */
internal suspend fun VideoEditorActivity.videoEditorSetupCoroutine() {
    subscriptionManager.subscriptionState.collect {
    }
}
