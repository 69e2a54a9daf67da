/*
 * Handles a back press on the takeover screen by reading the current takeover config.
 */
package app.ui2

import android.util.Log
import dorvaren.app.TakeoverActivity

internal class TakeoverBackPressCoroutine(
    private val activity: TakeoverActivity
) {
    suspend fun run() {
        val configRepository = activity.configRepository
        val currentTakeoverConfig = configRepository.currentConfig.value.takeover
        // Back is honoured only when the takeover is dismissible and not a forced upgrade; the
        // default back handling runs before openNextScreen.
        if (currentTakeoverConfig.dismissible && !currentTakeoverConfig.forceUpgrade) {
            activity.callSuperOnBackPressed()
            activity.openNextScreen()
        } else {
            Log.d("TakeoverActivity", "Back button disabled - takeover is not dismissible or is force upgrade")
        }
    }
}
