package app.ui2

import dorvaren.app.VideoEditorActivity

/**
 * Collects uiState without acting on emissions; it suspends for as long as the flow keeps
 * emitting.
 */
internal suspend fun VideoEditorActivity.videoEditorSetupCoroutine() {
    viewModel.uiState.collect {
    }
}

// This editor has no view model: the state its screen follows is the subscription state.
private val VideoEditorActivity.viewModel: SubscriptionManager get() = subscriptionManager
private val SubscriptionManager.uiState get() = subscriptionState
