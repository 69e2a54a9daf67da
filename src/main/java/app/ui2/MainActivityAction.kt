/*
 * Runs a MainActivity action chosen by kind. 0 launches the subscription check in the activity's
 * lifecycle scope, so it ends when that lifecycle ends. 1 dismisses the success modal. Any other
 * value sets showLimitModal to false, which hides the limit-reached modal.
 */
package app.ui2

import android.util.Log

import androidx.lifecycle.lifecycleScope

import dorvaren.app.MainActivity
import kotlinx.coroutines.launch

class MainActivityAction(val activity: MainActivity, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                activity.lifecycleScope.launch { activity.subscriptionCheckCoroutine() }
            }
            1 -> {
                activity.subscriptionManager.dismissSuccessModal()
            }
            else -> {
                val subscriptionManager = activity.subscriptionManager
                Log.d("SubscriptionManager", "Dismissing limit reached modal")
                val showLimitModal = subscriptionManager.showLimitModal
                showLimitModal.value = false
            }
        }
    }
}
