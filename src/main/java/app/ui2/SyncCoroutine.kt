package app.ui2

/**
 * Delegates to refreshSubscriptionStatus and returns whatever that call returns.
 */
class SyncCoroutine(private val viewModel: SubscriptionManager) {
    suspend fun run() = viewModel.refreshSubscriptionStatus()
}
