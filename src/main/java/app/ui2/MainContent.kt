/*
 * Renders the subscription success and limit dialogs inside a Material theme, driven by state
 * flows on the activity's subscription manager. Each flow is collected as Compose state, so a
 * change recomposes the dialogs. When the success flag turns true, an effect syncs with RevenueCat
 * (only when it reports configured), refreshes the subscription status and opens any pending
 * project. Dismissal of each dialog is handed to MainActivityAction with codes 1 and 2.
 */
package app.ui2

import android.util.Log
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import dorvaren.app.MainActivity

@Composable
fun MainContent(activity: MainActivity) {

    MaterialTheme {
 val showSuccessModal by activity.subscriptionManager.showSuccessModal.collectAsState()
 val successTier by activity.subscriptionManager.successTier.collectAsState()
 val isRestoreFlow by
     activity.subscriptionManager.isRestore.collectAsState()
 val showLimitModal by
     activity.subscriptionManager.showLimitModal.collectAsState()
 val limitTier by
     activity.subscriptionManager.limitTier.collectAsState()
 
 // Sync subscription status with RevenueCat when success modal appears
 LaunchedEffect(showSuccessModal) {
     // The effect restarts on every change of the flag, including back to false, so this check
     // limits the sync to the moment the modal appears.
     if (showSuccessModal) {
         Log.d("MainActivity", "Success modal appeared - syncing subscription status")
             try {
                 // Sync with RevenueCat first
if (activity.revenueCatManager.isConfiguredFlow.value) {
     activity.subscriptionManager.syncWithRevenueCat()}
                 
                 // Then refresh the subscription status
                 activity.subscriptionManager.refreshSubscriptionStatus()
                 
                 // Navigate to the pending project, if any
                 activity.currentProject?.let { project ->
                     Log.d("MainActivity", "User upgraded successfully, navigating to pending project")
                     activity.openVideoEditor(project)
                     // Cleared after opening so that a later success modal does not reopen the
                     // same project.
                     activity.currentProject = null
                 }
             } catch (e: Exception) {Log.e("MainActivity", "Failed to sync status after success modal: ${e.message}")}
     }
 }

  // Success modal after subscription/restore
  SuccessModal(
      visible = showSuccessModal,
      tier = successTier,
      onDismiss = MainActivityAction(activity, 1),
      isRestore = isRestoreFlow
  )
  // Limit modal
  LimitModal(
      visible = showLimitModal,
      tier = limitTier,
      cycleStartDate = activity.subscriptionManager.subscriptionState.value.cycleStartDate,
      onDismiss = MainActivityAction(activity, 2)
  )
    }
}
