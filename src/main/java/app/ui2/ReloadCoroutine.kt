/*
 * Wraps the subscription manager's resetVideoCount call in a suspend run method.
 */
package app.ui2

class ReloadCoroutine(private val subscriptionManager: SubscriptionManager) {
    suspend fun run() = subscriptionManager.resetVideoCount()
}
