/*
 * Feeds the activity's subscription state stream into a ConfigCollector. run stays suspended in
 * collect until the flow completes or its coroutine is cancelled.
 */
package app.ui2

import dorvaren.app.MainActivity

class SubscriptionUpdatesJob(val activity: MainActivity) {
    /**
     * Suspends while subscription states arrive, forwarding each one to ConfigCollector tagged 1.
     */
    suspend fun run() {
        val manager = activity.subscriptionManager;
        val collector = ConfigCollector(activity, 1);
        manager.subscriptionState.collect(collector);
    }
}
