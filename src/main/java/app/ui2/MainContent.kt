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
 val showSuccessModal by activity.subscriptionManager.showSuccessModalFlow.collectAsState()
 val successTier by activity.subscriptionManager.successTierFlow.collectAsState()
 val isRestoreFlow by
     activity.subscriptionManager.isRestoreFlow.collectAsState()
 val showLimitModal by
     activity.subscriptionManager.showLimitModalFlow.collectAsState()
 val limitTier by
     activity.subscriptionManager.limitTierFlow.collectAsState()
 
 // Sync subscription status with RevenueCat when success modal appears
 LaunchedEffect(showSuccessModal) {
     if (showSuccessModal) {
         Log.d("MainActivity", "Success modal appeared - syncing subscription status")
             try {
                 // Sync with RevenueCat first
if (activity.revenueCatManager.canMakePurchasesFlow.value) {
     activity.subscriptionManager.syncWithRevenueCat()}
                 
                 // Then refresh the subscription status
                 activity.subscriptionManager.refreshSubscriptionStatus()
                 
                 // Navigate to the pending project, if any
                 activity.currentProject?.let { project ->
                     Log.d("MainActivity", "User upgraded successfully, navigating to pending project")
                     activity.openVideoEditor(project)
                     // Cleared after opening so a later success modal does not reopen the same
                     // project.
                     activity.currentProject = null
                 }
             } catch (e: Exception) {Log.e("MainActivity", "Failed to sync status after success modal: ${e.message}")}
     }
 }

  // Success modal after subscription/restore
  SuccessModal(
      visible = showSuccessModal,
      tier = successTier,
      onDismiss = activity::closeSuccessModal,
      isRestore = isRestoreFlow
  )
  // Limit modal
  LimitModal(
      visible = showLimitModal,
      tier = limitTier,
      cycleStartDate = activity.subscriptionManager.subscriptionStateFlow.value.cycleStartDate,
      onDismiss = activity::closeLimitModal
  )
    }
}
