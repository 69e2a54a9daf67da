/*
 * Exposes the subscription manager's refreshSubscriptionStatus through a suspend run method.
 */
package app.ui2

class SyncCoroutine(private val subscriptionManager: SubscriptionManager) {
    suspend fun run() = subscriptionManager.refreshSubscriptionStatus()
}
