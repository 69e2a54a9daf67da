/*
 * Feeds every value of MainActivity's config flow to one ConfigCollector; run returns only when
 * the flow completes or its coroutine is cancelled.
 */
package app.ui2

import dorvaren.app.MainActivity

class ConfigUpdatesJob(val activity: MainActivity) {

    /**
     * Suspends while the config flow emits, forwarding each value to ConfigCollector tagged 0.
     */
    suspend fun run() {
        val flow = activity.configRepository.configFlow;
        val collector = ConfigCollector(activity, 0);
        flow.collect(collector);
    }
}
