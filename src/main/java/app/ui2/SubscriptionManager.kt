/*
 * Tracks the user's subscription tier and per-cycle video usage, and holds the UI flags for the
 * success modal, the limit-reached modal and the paywall outcome. Construction blocks on a first
 * status load and an expiration check. It then collects RevenueCat customer info on an IO
 * coroutine and re-syncs whenever the derived tier changes. refreshSubscriptionStatus rebuilds the
 * whole SubscriptionStatus from the tier source, the stored video count and the export limit for
 * that tier. Purchase and restore callbacks set the tier at once, reset the count for paid tiers
 * in the background and raise the success popup, while checkVideoSelection gates new videos.
 */
package app.ui2

import android.content.Context
import android.util.Log
import com.revenuecat.purchases.CustomerInfo
import io.sentry.Sentry
import java.util.Date
import dorvaren.app.config.ConfigRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Holds the subscription state (tier, video usage) and the state of the paywall,
 * success and limit-reached modals. Uses RevenueCat paywalls.
 */
class SubscriptionManager(
    private val context: Context,
    configRepository: ConfigRepository,
    private val subscriptionLimits: ExportLimitResolver,
    private val revenueCatManager: RevenueCatManager,
    val secureStorage: SecureSubscriptionStorage
) {
    /**
     * Placeholder state that the runBlocking refresh in init replaces before the constructor
     * returns. Its remainingVideos of 1 is not taken from the limit resolver, so it only stays
     * visible if that refresh throws.
     */
    private val _subscriptionState = MutableStateFlow(
        SubscriptionStatus(
            tier = Plan.FREE,
            videosUsedThisCycle = 0,
            cycleStartDate = Date(),
            canCreateVideo = true,
            remainingVideos = 1
        )
    )
    val subscriptionState = _subscriptionState.asStateFlow()

    private val _showSuccessModal = MutableStateFlow(false)
    val showSuccessModal = _showSuccessModal.asStateFlow()

    private val _successTier = MutableStateFlow(Plan.FREE)
    val successTier = _successTier.asStateFlow()

    private val _isRestore = MutableStateFlow(false)
    val isRestore = _isRestore.asStateFlow()

    /**
     * Last paywall outcome; null means no outcome is recorded yet. Purchase, restore and cancel
     * callbacks write it, and dismissSuccessModal clears it back to null.
     */
    private val _paywallState = MutableStateFlow<PurchaseEvent?>(null)
    val paywallState = _paywallState.asStateFlow()

    private val _showLimitModal = MutableStateFlow(false)
    /**
     * Unlike the other flags, this exposes the MutableStateFlow itself rather than a read-only
     * view. Outside code can therefore write it, for example to set it false when the limit modal
     * is dismissed.
     */
    val showLimitModal = _showLimitModal

    private val _limitTier = MutableStateFlow(Plan.FREE)
    val limitTier = _limitTier.asStateFlow()

    /**
     * Set true only in checkVideoSelection, just before a FREE user is sent to the paywall. It is
     * cleared by purchase, restore, cancellation and resetSubscriptionData, but not by
     * onRestoreFailed.
     */
    var _autoContinueAfterPurchase = false

    companion object {
        /**
         * Pro is checked before Unlimited, so a customer holding both active entitlements resolves
         * to PRO. The keys are matched exactly as written, and any other or missing entitlement
         * yields FREE.
         */
        fun determineTier(customerInfo: CustomerInfo): Plan {
            val activeEntitlements = customerInfo.entitlements.active
            Log.d("SubscriptionManager", "Active entitlements from CustomerInfo: ${activeEntitlements.keys}")

            if (activeEntitlements["Pro"]?.isActive == true) {
                Log.d("SubscriptionManager", "Found active Pro entitlement")
                return Plan.PRO
            }

            if (activeEntitlements["Unlimited"]?.isActive == true) {
                Log.d("SubscriptionManager", "Found active Unlimited entitlement")
                return Plan.UNLIMITED
            }

            Log.d("SubscriptionManager", "No active paid entitlements found, returning FREE")
            return Plan.FREE
        }
    }

    init {
        // The security result is only logged here; it does not change the tier or block
        // construction.
        val securityResult = secureStorage.checkSecurity()
        if (!securityResult.isSecure) {
            Log.w("SubscriptionManager", "Security issues detected: ${securityResult.issues}")
        }

        // Blocks the constructing thread until both steps finish. A failure in
        // checkExpirationStatus is logged and swallowed, but an exception from
        // refreshSubscriptionStatus propagates out of the constructor.
        runBlocking {
            refreshSubscriptionStatus()
            try {
                revenueCatManager.checkExpirationStatus()
            } catch (e: Exception) {
                Log.e("SubscriptionManager", "Error checking expiration status", e)
            }
        }

        // Update the tier whenever RevenueCat delivers new customer info
        revenueCatManager.customerInfo.onEach { currentCustomerInfo ->
            if (currentCustomerInfo != null) {
                // Null emissions are skipped. A write happens only when the derived tier differs
                // from the current one, so repeated identical customer info does not trigger a
                // sync.
                val newTier = determineTier(currentCustomerInfo)
                val currentStatus = subscriptionState.value
                if (newTier != currentStatus.tier) {
                    Log.d("SubscriptionManager", "Customer info updated - updating tier to: ${newTier.label}")
                    // copy keeps the old usage, canCreateVideo and remainingVideos values. They
                    // are recomputed for the new tier only when the refresh launched by
                    // syncWithRevenueCat runs.
                    val updatedStatus = currentStatus.copy(tier = newTier)
                    _subscriptionState.value = updatedStatus
                    syncWithRevenueCat()
                }
            }
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * The tier source depends on whether RevenueCat is configured. If it is, detectTier decides;
     * otherwise the tier name stored in prefs is used. The stored tier therefore only matters
     * while RevenueCat is unconfigured.
     */
    fun refreshSubscriptionStatus() {
        val isRevenueCatConfigured = revenueCatManager.isConfiguredFlow.value
        val tier = if (isRevenueCatConfigured) {
            revenueCatManager.detectTier()
        } else {
            // A failed integrity check forces FREE without reading the stored name.
            if (!secureStorage.isDataIntact()) {
                android.util.Log.w("SecureSubscriptionStorage", "Data integrity check failed, returning FREE tier")
                Plan.FREE
            } else {
                val storedTierName = secureStorage.prefs.getString("encrypted_subscription_tier", "FREE")
                val tierName = storedTierName ?: "FREE"
                // A missing name falls back to "FREE", and an unknown name such as "GOLD" makes
                // valueOf throw. That exception is caught and also yields FREE.
                try {
                    Plan.valueOf(tierName)
                } catch (e: IllegalArgumentException) {
                    android.util.Log.w("SecureSubscriptionStorage", "Invalid tier name: $storedTierName, returning FREE")
                    Plan.FREE
                }
            }
        }
        // The video count is read whatever the integrity result. Integrity is checked again on its
        // own for the cycle start, which falls back to the current time.
        val videosUsed = secureStorage.getVideosUsed()
        android.util.Log.d("SubscriptionManager", "Loaded videosUsed from storage: $videosUsed")
        val cycleStart = if (!secureStorage.isDataIntact()) {
            android.util.Log.w("SecureSubscriptionStorage", "Data integrity check failed, returning current time")
            System.currentTimeMillis()
        } else {
            secureStorage.prefs.getLong("encrypted_cycle_start", System.currentTimeMillis())
        }

        // A limit of -1 means no cap. For example, a limit of 10 with 10 used gives canCreateVideo
        // false and remainingVideos 0. With 12 used, remaining is maxOf(0, -2) = 0. A limit of -1
        // gives true and -1.
        val videoLimit = subscriptionLimits.resolveSetting(tier)
        val canCreateVideo = videoLimit == -1 || videosUsed < videoLimit
        val remainingLimit = subscriptionLimits.resolveSetting(tier)
        val remainingVideos = if (remainingLimit != -1) maxOf(0, remainingLimit - videosUsed) else -1

        // Replaces the whole status, so any earlier tier-only copy is overwritten by the tier read
        // above.
        _subscriptionState.value = SubscriptionStatus(
            tier = tier,
            videosUsedThisCycle = videosUsed,
            cycleStartDate = Date(cycleStart),
            canCreateVideo = canCreateVideo,
            remainingVideos = remainingVideos
        )
        android.util.Log.d("SubscriptionManager", "Updated subscription status:")
        android.util.Log.d("SubscriptionManager", "  Tier: ${tier.label}")
        android.util.Log.d("SubscriptionManager", "  Videos used: $videosUsed")
        android.util.Log.d("SubscriptionManager", "  Can create: $canCreateVideo")
        android.util.Log.d("SubscriptionManager", "  Remaining: $remainingVideos")
    }


    /**
     * detectTier runs on the caller's thread. The storage write and the refresh run later in
     * GlobalScope, so the status is updated after this method has already returned.
     */
    fun syncWithRevenueCat() {
        android.util.Log.d("SubscriptionManager", "Syncing with RevenueCat")
        val newTier = revenueCatManager.detectTier()
        GlobalScope.launch {
            // Written under the same key that refreshSubscriptionStatus reads through prefs when
            // RevenueCat is unconfigured.
            secureStorage.setString("encrypted_subscription_tier", newTier.name)
            android.util.Log.d("SubscriptionManager", "Saved tier to storage: ${newTier.label}")
            refreshSubscriptionStatus()
        }
    }

    /**
     * Removes every stored subscription key in one editor. apply updates the in-memory prefs at
     * once and writes to disk asynchronously, so the refresh at the end already sees the removals.
     */
    suspend fun resetSubscriptionData() {
        android.util.Log.d("SubscriptionManager", "Resetting all subscription data")
        android.util.Log.w("SecureSubscriptionStorage", "Resetting all subscription data due to tampering detection")
        secureStorage.prefs.edit()
            .remove("encrypted_video_count")
            .remove("encrypted_cycle_start")
            .remove("encrypted_subscription_tier")
            .remove("data_checksum")
            .remove("last_validation_timestamp")
            .apply()
        // Clears the RevenueCat manager's observable state directly, so its customer info,
        // offerings, loading flag and error are all empty afterwards.
        revenueCatManager.customerInfoState.value = null
        revenueCatManager.offeringsState.value = null
        revenueCatManager.customerInfoLoadingState.value = false
        revenueCatManager.errorMessage.value = null
        android.util.Log.d("RevenueCatManager", "Manager state reset")
        _autoContinueAfterPurchase = false
        refreshSubscriptionStatus()
        android.util.Log.d("SubscriptionManager", "All subscription data reset")
    }

    /**
     * Returns true only when the freshly refreshed status allows another video. Otherwise it
     * routes the user by tier and returns false.
     */
    suspend fun checkVideoSelection(activity: android.app.Activity): Boolean {
        android.util.Log.d("SubscriptionManager", "Checking subscription before video selection")

        // Ensure we have fresh subscription status
        try {
            // A failed refresh is logged and the check continues on the last-known status instead
            // of aborting.
            refreshSubscriptionStatus()
        } catch (e: Exception) {
            android.util.Log.w("SubscriptionManager", "Failed to refresh subscription status before check: ${e.message}")
        }

        android.util.Log.d("SubscriptionManager", "Status before selection check: \n${getDebugInfo()}")
        val currentStatus = _subscriptionState.value
        val currentTier = currentStatus.tier
        android.util.Log.d("SubscriptionManager", "Current tier: ${currentTier.label}")
        android.util.Log.d("SubscriptionManager", "Videos used this cycle: ${currentStatus.videosUsedThisCycle}")
        android.util.Log.d("SubscriptionManager", "Can create video: ${currentStatus.canCreateVideo}")

        return if (currentStatus.canCreateVideo) {
            android.util.Log.d("SubscriptionManager", "User can create video, allowing selection")
            true
        } else {
            when (currentTier) {
                Plan.FREE -> {
                    android.util.Log.d("SubscriptionManager", "Free user has used all videos, showing paywall")
                    android.util.Log.d("SubscriptionManager", "Presenting RevenueCat paywall")
                    // Set before presenting, so it stays true even if presentation throws.
                    _autoContinueAfterPurchase = true
                    try {
                        // Any presentation failure is reported to Sentry and shown as a toast. The
                        // method returns false whether or not the paywall appeared.
                        revenueCatManager.presentPaywall(activity)
                    } catch (e: Exception) {
                        android.util.Log.e("SubscriptionManager", "❌ Failed to present paywall", e)
                        Sentry.captureException(e)
                        android.widget.Toast.makeText(activity, "Subscription service is temporarily unavailable. Please try again later.", android.widget.Toast.LENGTH_LONG).show()
                    }
                    false
                }
                // Paid tiers that hit their cycle limit get the limit modal rather than a paywall,
                // with the tier stored for the modal to display.
                Plan.PRO, Plan.UNLIMITED -> {
                    val tierName = currentTier.label
                    android.util.Log.d("SubscriptionManager", "$tierName user has used all videos for this cycle")
                    _limitTier.value = currentTier
                    _showLimitModal.value = true
                    android.util.Log.d("SubscriptionManager", "Showed limit reached modal for $tierName")
                    false
                }
            }
        }
    }

    /**
     * Builds a multi-line report from the current status, the manager's customer info and
     * offerings, the product-to-tier map and a fresh security check.
     */
    fun getDebugInfo(): String {
        val status = _subscriptionState.value
        val sb = mutableListOf<String>()
        sb.add("=== Subscription Manager Debug Info ===")
        sb.add("Current Tier: ${status.tier.label}")
        sb.add("Videos Used This Cycle: ${status.videosUsedThisCycle}")
        sb.add("Can Create Video: ${status.canCreateVideo}")
        // -1 is the no-limit marker set in refreshSubscriptionStatus, shown here as "Unlimited".
        sb.add("Remaining Videos: ${if (status.remainingVideos == -1) "Unlimited" else status.remainingVideos.toString()}")
        sb.add("Cycle Start: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(status.cycleStartDate)}")
        sb.add("Auto Continue After Purchase: $_autoContinueAfterPurchase")
        // Reads customerInfoState, while getUserId reads the customerInfo flow.
        val customerInfo = revenueCatManager.customerInfoState.value
        val revenueCatInfo = if (customerInfo == null) {
            "No customer info available"
        } else {
            val lines = mutableListOf("=== RevenueCat Debug Info ===")
            lines.add("User ID: ${customerInfo.originalAppUserId}")
            lines.add("Active Subscriptions: ${customerInfo.activeSubscriptions}")
            // detectTier is called live here, so it can differ from the Current Tier line above if
            // status has not been refreshed.
            lines.add("Detected Tier: ${revenueCatManager.detectTier().label}")
            lines.add("\n--- All Entitlements ---")
            for ((key, entitlement) in customerInfo.entitlements.all) {
                lines.add("• $key: active=${entitlement.isActive}, product=${entitlement.productIdentifier}")
            }
            lines.add("\n--- Active Entitlements ---")
            for ((key, entitlement) in customerInfo.entitlements.active) {
                lines.add("• $key: product=${entitlement.productIdentifier}, expires=${entitlement.expirationDate?.toString() ?: "never"}")
            }
            val productTierMapping = revenueCatManager.buildProductTierMap()
            lines.add("\n--- Product → Tier Mapping ---")
            for ((productId, tier) in productTierMapping) {
                lines.add("• $productId → ${tier.label}")
            }
            val offerings = revenueCatManager.offeringsState.value
            if (offerings != null) {
                lines.add("\n--- Available Offerings ---")
                for ((key, offering) in offerings.all) {
                    lines.add("• $key: ${offering.availablePackages.size} packages")
                    for (pkg in offering.availablePackages) {
                        lines.add("  - ${pkg.packageType}: ${pkg.product.id}")
                    }
                }
            } else {
                lines.add("\n--- No Offerings Available ---")
                lines.add("This is why tier detection is using config mappings only")
            }
            lines.joinToString("\n")
        }
        sb.add("\n$revenueCatInfo")
        // checkSecurity is run again rather than reusing the result from init.
        val securityResult = secureStorage.checkSecurity()
        sb.add("\n=== Security Status ===")
        sb.add("Secure: ${securityResult.isSecure}")
        if (securityResult.issues.isNotEmpty()) {
            sb.add("Issues: ${securityResult.issues.joinToString(", ")}")
        }
        sb.add("\n=== Known Issues ===")
        sb.add("• Device ID mismatches in debug builds are normal")
        sb.add("• 'libpenguin.so not found' is a RevenueCat library warning (non-critical)")
        return sb.joinToString("\n")
    }

    fun getUserId(): String? {
        return try {
            // Returns null when no customer info has arrived yet, or when reading it throws.
            val customerInfo = revenueCatManager.customerInfo.value
            customerInfo?.originalAppUserId
        } catch (e: Exception) {
            android.util.Log.e("SubscriptionManager", "Error getting user ID", e)
            Sentry.captureException(e)
            null
        }
    }

    fun getPlanName(): String? {
        return try {
            val currentStatus = _subscriptionState.value
            // Lowercased enum name, for example PRO becomes "pro".
            currentStatus.tier.name.lowercase()
        } catch (e: Exception) {
            android.util.Log.e("SubscriptionManager", "Error getting subscription plan", e)
            Sentry.captureException(e)
            null
        }
    }

    /**
     * The toast appears only for new purchases. The modal flags are set in every case, and the
     * tier and isRestore are written before showSuccessModal so observers of the modal flag read
     * matching values.
     */
    fun showSuccessPopup(tier: Plan, isRestore: Boolean = false) {
        val message = when (tier) {
            Plan.PRO -> "Welcome to Pro! You can now create up to ${subscriptionLimits.resolveSetting(Plan.PRO)} videos per month."
            Plan.UNLIMITED -> "Welcome to Unlimited! You now have unlimited video creation."
            else -> "Thank you for your purchase!"
        }
        if (!isRestore) {
            android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show()
        }
        _successTier.value = tier
        _isRestore.value = isRestore
        _showSuccessModal.value = true
        android.util.Log.d("SubscriptionManager", "Showed success popup for ${tier.label} (isRestore=$isRestore)")
        android.util.Log.d("SubscriptionManager", "Success modal state: showModal=${_showSuccessModal.value}, tier=${_successTier.value.label}, isRestore=${_isRestore.value}")
    }

    /** The crown and the upgrade promo: the paywall screen. */
    fun openSubscriptionOptions(activity: android.app.Activity) {
        // Opens the paywall as its own activity rather than through
        // revenueCatManager.presentPaywall.
        activity.startActivity(android.content.Intent(activity, dorvaren.app.PaywallActivity::class.java))
    }

    fun dismissSuccessModal() {
        android.util.Log.d("SubscriptionManager", "Dismissing success modal")
        // Clearing paywallState as well means a later cancellation starts from null and is
        // recorded as CANCELLED.
        _showSuccessModal.value = false
        _isRestore.value = false
        _paywallState.value = null
    }

    /**
     * Sets the count to 0 first, then computes the checksum from the count read back, so the
     * stored checksum matches the stored count. Cycle start, validation time and checksum go in
     * one edit, and the refresh then picks up the new cycle.
     */
    fun resetVideoCount() {
        android.util.Log.d("SubscriptionManager", "Resetting video count for new subscription")
        val resetTime = System.currentTimeMillis()
        secureStorage.setVideosUsed(0)
        val validationTime = System.currentTimeMillis()
        val checksum = secureStorage.computeChecksum(secureStorage.getVideosUsed(), validationTime)
        secureStorage.prefs.edit()
            .putLong("encrypted_cycle_start", resetTime)
            .putLong("last_validation_timestamp", validationTime)
            .putString("data_checksum", checksum)
            .apply()
        android.util.Log.d("SecureSubscriptionStorage", "Cycle start stored securely: $resetTime, checksum calculated with validationTime: $validationTime")
        refreshSubscriptionStatus()
    }

    fun onPurchaseSuccess(customerInfo: CustomerInfo) {
        android.util.Log.d("SubscriptionManager", "Handling successful purchase")
        // Recorded before any other step, so observers see SUCCESSFUL_PURCHASE even while the tier
        // is still being updated.
        _paywallState.value = PurchaseEvent.SUCCESSFUL_PURCHASE
        revenueCatManager.updateCustomerInfo(customerInfo)
        val newTier = determineTier(customerInfo)
        android.util.Log.d("SubscriptionManager", "Purchased tier: ${newTier.label}")
        if (newTier != Plan.FREE) {
            android.util.Log.d("SubscriptionManager", "Resetting video count for new ${newTier.label} subscription")
            // Runs concurrently with the refresh launched by syncWithRevenueCat below; which one
            // finishes first is not fixed.
            GlobalScope.launch {
                resetVideoCount()
            }
        }
        // Sets the tier at once so the UI reflects the purchase before the background refresh
        // recomputes limits.
        val updatedStatus = _subscriptionState.value.copy(tier = newTier)
        _subscriptionState.value = updatedStatus
        syncWithRevenueCat()
        showSuccessPopup(newTier, isRestore = false)
        // Cleared last, after the popup is shown.
        _autoContinueAfterPurchase = false
    }

    fun onRestoreSuccess(customerInfo: CustomerInfo) {
        android.util.Log.d("SubscriptionManager", "Handling successful restore")
        _paywallState.value = PurchaseEvent.SUCCESSFUL_RESTORE
        revenueCatManager.updateCustomerInfo(customerInfo)
        val newTier = determineTier(customerInfo)
        android.util.Log.d("SubscriptionManager", "Restored tier: ${newTier.label}")
        // Same flow as a purchase, except that a restore which finds no paid entitlement shows a
        // toast instead of the success modal.
        if (newTier != Plan.FREE) {
            android.util.Log.d("SubscriptionManager", "Resetting video count for restored ${newTier.label} subscription")
            GlobalScope.launch {
                resetVideoCount()
            }
        }
        val updatedStatus = _subscriptionState.value.copy(tier = newTier)
        _subscriptionState.value = updatedStatus
        syncWithRevenueCat()
        // A restore that finds no paid tier still stores FREE and syncs it above; only the message
        // differs.
        if (newTier != Plan.FREE) {
            android.util.Log.d("SubscriptionManager", "Restore successful - user has ${newTier.label} subscription")
            showSuccessPopup(newTier, isRestore = true)
        } else {
            android.util.Log.d("SubscriptionManager", "Restore completed but no active subscriptions found - staying on FREE tier")
            android.widget.Toast.makeText(context, "No active subscriptions found to restore.", android.widget.Toast.LENGTH_LONG).show()
        }
        _autoContinueAfterPurchase = false
    }

    fun onRestoreFailed(error: String?) {
        android.util.Log.d("SubscriptionManager", "Restore failed: $error")
        // A null error is reported as the text "null" in the Sentry message, while the toast falls
        // back to "Unknown error".
        Sentry.captureException(Exception("Restore failed: ${error}"))
        _paywallState.value = PurchaseEvent.ATTEMPTED_RESTORE
        android.widget.Toast.makeText(context, "Restore failed: ${error ?: "Unknown error"}", android.widget.Toast.LENGTH_LONG).show()
    }

    /**
     * Leaves an ATTEMPTED_PURCHASE or ATTEMPTED_RESTORE state untouched. For example,
     * ATTEMPTED_RESTORE stays as it is, while null or SUCCESSFUL_PURCHASE becomes CANCELLED. The
     * auto-continue flag is cleared in all cases.
     */
    fun onPaywallCancelled() {
        android.util.Log.d("SubscriptionManager", "Handling paywall cancellation")
        val currentState = _paywallState.value
        android.util.Log.d("SubscriptionManager", "Paywall cancelled after action: $currentState")

        if (currentState != PurchaseEvent.ATTEMPTED_PURCHASE &&
            currentState != PurchaseEvent.ATTEMPTED_RESTORE) {
            _paywallState.value = PurchaseEvent.CANCELLED
        }
        _autoContinueAfterPurchase = false
    }
}
