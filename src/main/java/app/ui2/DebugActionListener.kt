/*
 * Routes taps on the debug speed dial. The reset item starts a coroutine and the info item opens a
 * dialog with the manager's debug text. Both close the dial and report the tap as handled; any
 * other item is left to the dial.
 */
package app.ui2

import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import dorvaren.app.MainActivity
import kotlinx.coroutines.launch

/**
 * The debug speed dial's actions on MainActivity: reset the subscription data and video count, or
 * show the subscription debug info.
 */
class DebugActionListener(
    private val resetId: Int,
    private val activity: MainActivity,
    private val speedDial: SpeedDialView,
    private val showTierId: Int
) : SpeedDialView.OnActionSelectedListener {
    override fun onActionSelected(actionItem: SpeedDialActionItem): Boolean {
        when (actionItem.id) {
            // The reset runs in lifecycleScope, so it is cancelled if the activity is destroyed.
            resetId -> activity.lifecycleScope.launch { ResetSubscriptionAction(activity).reset() }
            showTierId -> MaterialAlertDialogBuilder(activity)
                .setTitle("Subscription info")
                .setMessage(activity.subscriptionManager.getDebugInfo())
                .setPositiveButton("OK", null)
                .show()
            else -> return false
        }
        // Reached only for the two known ids, because unknown ids return earlier.
        speedDial.close()
        return true
    }
}
