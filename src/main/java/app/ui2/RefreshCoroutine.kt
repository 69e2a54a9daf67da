package app.ui2

/**
 * Delegates to resetVideoCount and returns whatever that call returns.
 */
class RefreshCoroutine(private val viewModel: SubscriptionManager) {
    suspend fun run() = viewModel.resetVideoCount()
}
