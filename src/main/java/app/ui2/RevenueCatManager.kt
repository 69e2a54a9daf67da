/*
 * Wraps the RevenueCat Purchases SDK. configure() reads the key from ConfigRepository, sets up the
 * shared SDK instance and starts the first customer-info and offerings loads. Their callbacks
 * publish results into MutableStateFlows, which callers observe read-only or reset through the
 * writable getters. detectTier() turns the cached CustomerInfo into a Plan using the product map
 * from buildProductTierMap(), and presentPaywall() shows a dialog fragment once offerings are
 * cached, falling back to showErrorDialog() on each failure path. Both loads are throttled to one
 * per five seconds unless forced, and the loads, detectTier, presentPaywall and onStart do nothing
 * useful until configure() has set the configured flag.
 */
package app.ui2

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback

import dorvaren.app.config.ConfigRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * RevenueCat manager exposing subscription state as StateFlows.
 * Handles subscription lifecycle and provides reactive state
 */
class RevenueCatManager(
    private val context: Context,
    val config: ConfigRepository,
) : DefaultLifecycleObserver {

    // Reactive state
    private val _customerInfo = MutableStateFlow<CustomerInfo?>(null)
    /**
     * Null until the first successful getCustomerInfo callback or updateCustomerInfo call. A
     * failed load keeps the previous value, so it can be stale rather than cleared; only the
     * unconfigured path of loadCustomerInfo sets it back to null.
     */
    public val customerInfo: StateFlow<CustomerInfo?> = _customerInfo.asStateFlow()

    private val _offerings = MutableStateFlow<Offerings?>(null)
    /**
     * Null until getOfferings succeeds. presentPaywall and buildProductTierMap read only this
     * cached value and never fetch offerings themselves.
     */
    public val offerings: StateFlow<Offerings?> = _offerings.asStateFlow()

    /**
     * True from the moment a customer-info request is sent until its callback runs, on success or
     * error. The unconfigured early return also forces it to false.
     */
    private val _isCustomerInfoLoading = MutableStateFlow(false)

    // The writable state, for SubscriptionManager's reset and RevenueCatCallback's results
    val customerInfoState get() = _customerInfo
    val offeringsState get() = _offerings
    val customerInfoLoadingState get() = _isCustomerInfoLoading
    /**
     * These are getters without backing fields, so they can name properties declared further down.
     * They return the same MutableStateFlow instances, so writes through them appear in
     * errorMessageFlow and errorCodeFlow and in showErrorDialog's text.
     */
    val errorMessage get() = _errorMessage
    val errorCode get() = _errorCode

    /**
     * Inside this class only configure() sets it, when an exception is thrown. The Try Again
     * button clears it.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    public val errorMessageFlow: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Never assigned inside this class. showErrorDialog prints it only when the error message is
     * also non-blank.
     */
    private val _errorCode = MutableStateFlow<String?>(null)
    public val errorCodeFlow: StateFlow<String?> = _errorCode.asStateFlow()

    /**
     * Becomes true only after Purchases.configure returns without throwing; the empty-key and
     * exception paths leave or set it false.
     */
    private val _isConfigured = MutableStateFlow(false)
    public val isConfiguredFlow: StateFlow<Boolean> = _isConfigured.asStateFlow()

    // Set when the paywall is presented, so the next subscription check syncs with RevenueCat first
    private val _pendingSync = MutableStateFlow(false)
    public val pendingSync: StateFlow<Boolean> = _pendingSync.asStateFlow()
    /**
     * presentPaywall sets it to true and nothing in this class clears it, so resetting it is left
     * to callers through this setter.
     */
    fun setPendingSync(value: Boolean) { _pendingSync.value = value }

    /**
     * Set right after the initial loads are started, not when they finish, so ready does not mean
     * that customerInfo or offerings are populated yet.
     */
    private val _isReady = MutableStateFlow(false)
    public val isReadyFlow: StateFlow<Boolean> = _isReady.asStateFlow()

    // Rate limiting
    private var lastOfferingsLoadTime = 0L
    /**
     * Both timestamps start at zero, so the first unforced load always passes the throttle,
     * because the current time is far above five seconds.
     */
    private var lastCustomerInfoLoadTime = 0L
    /**
     * Shared by both loaders, but each loader keeps its own timestamp, so a customer-info load
     * never throttles an offerings load.
     */
    private val minRefreshIntervalMs = 5000L

    /**
     * Configure RevenueCat with API key from config
     */
    public fun configure() {
        val apiKey = config.productLabel
        // An empty key, or one containing "YOUR_", is rejected before the SDK is touched. Every
        // call gated on the configured flag then stays a no-op.
        if (apiKey.isEmpty() || apiKey.contains("YOUR_")) {
            Log.w("RevenueCatManager", "Invalid RevenueCat API key from configuration")
            _isConfigured.value = false
            return
        }

        try {
            // Turns on SDK-wide debug logging before configuration, whatever the build type.
            Purchases.logLevel = LogLevel.DEBUG

            val configuration = PurchasesConfiguration.Builder(context, apiKey)
                .build()

            Purchases.configure(configuration)
            // The flag has to be true before the two loads below, because both return early while
            // it is false.
            _isConfigured.value = true

            Log.d("RevenueCatManager", "✅ RevenueCat configured successfully with API key: ${apiKey.take(12)}...")
            Log.d("RevenueCatManager", "🔧 RevenueCat SDK Version: ${Purchases.frameworkVersion}")
            Log.d("RevenueCatManager", "📱 App User ID: ${Purchases.sharedInstance.appUserID}")

            // Load initial data
            Log.d("RevenueCatManager", "🔄 Loading initial RevenueCat data...")
            // Both requests are asynchronous. Forcing them stamps both timestamps, so an unforced
            // call within five seconds, such as onStart, is skipped.
            loadCustomerInfo(forceRefresh = true)
            loadOfferings(forceRefresh = true)
            _isReady.value = true

        } catch (e: Exception) {
            Log.e("RevenueCatManager", "❌ Failed to configure RevenueCat", e)
            Log.e("RevenueCatManager", "🔍 Exception type: ${e.javaClass.simpleName}")
            Log.e("RevenueCatManager", "💬 Exception message: ${e.message}")
            _isConfigured.value = false
            _errorMessage.value = "Failed to configure RevenueCat: ${e.message}"
        }
    }

    /**
     * Build product ID to tier mapping from config and report offering products missing from it
     */
    public fun buildProductTierMap(): LinkedHashMap<String, Plan> {
        // Use the product IDs from config
        val productIds = config.getProductIds()
        // LinkedHashMap keeps insertion order for the final log. A product ID repeated across
        // fields simply overwrites its entry with the same Plan.
        val mapping = LinkedHashMap<String, Plan>()

        // With no product IDs the map stays empty, and detectTier falls through to its name-based
        // checks.
        if (productIds != null) {
            // Map actual product IDs from config; every configured product maps to Pro
            mapping[productIds.proMonthly] = Plan.PRO
            mapping[productIds.proYearly] = Plan.PRO
            // The weekly product is optional and is skipped when null.
            productIds.proWeekly?.let { mapping[it] = Plan.PRO }

            mapping[productIds.unlimitedMonthly] = Plan.PRO
            mapping[productIds.unlimitedYearly] = Plan.PRO
        } else {
            Log.w("RevenueCatManager", "No product IDs available from config, using empty mapping")
        }

        Log.d("RevenueCatManager", "Mapped product IDs from config: ${mapping.size} actual Google Play products")

        // Check available offerings and their products
        val availableOfferings = _offerings.value
        val unmappedProducts = mutableListOf<String>()

        if (availableOfferings != null) {
            Log.d("RevenueCatManager", "Analyzing ${availableOfferings.all.size} offerings...")
            val allProductsInOfferings = mutableSetOf<String>()

            availableOfferings.all.forEach { (offeringId, offering) ->
                Log.d("RevenueCatManager", "Analyzing offering: $offeringId")
                offering.availablePackages.forEach { pkg ->
                    val productId = pkg.product.id
                    allProductsInOfferings.add(productId)

                    // A product that appears in several offerings or packages is added to
                    // unmappedProducts once per occurrence, so the warning count can exceed the
                    // distinct count logged below.
                    if (!mapping.containsKey(productId)) {
                        unmappedProducts.add(productId)
                    }
                }
            }

            Log.d("RevenueCatManager", "Found ${allProductsInOfferings.size} products in RevenueCat offerings")

            if (unmappedProducts.isNotEmpty()) {
                Log.w("RevenueCatManager", "WARNING: Found ${unmappedProducts.size} unmapped products:")
                unmappedProducts.forEach { productId ->
                    Log.w("RevenueCatManager", "  • $productId - NOT MAPPED TO ANY TIER")
                }
                Log.w("RevenueCatManager", "These products won't be recognized by the app!")
                Log.w("RevenueCatManager", "Add them to the config or update product IDs in LocalConfig")
            } else {
                Log.d("RevenueCatManager", "All RevenueCat products are properly mapped")
            }
        } else {
            Log.d("RevenueCatManager", "No offerings available, using config mapping only")
        }

        Log.d("RevenueCatManager", "Final tier mapping: $mapping")
        return mapping
    }

    /**
     * Get current subscription tier based on customer info
     */
    public fun detectTier(): Plan {
        // Checks run in a fixed order. An unconfigured SDK, missing customer info or no active
        // entitlement each return FREE before any mapping is built.
        if (!_isConfigured.value) {
            Log.d("RevenueCatManager", "RevenueCat not configured, returning .free")
            return Plan.FREE
        }

        val customerInfo = _customerInfo.value
        if (customerInfo == null) {
            Log.d("RevenueCatManager", "No customer info available, returning .free")
            return Plan.FREE
        }

        Log.d("RevenueCatManager", "Checking entitlements...")
        Log.d("RevenueCatManager", "All available entitlements: ${customerInfo.entitlements.all.keys}")
        Log.d("RevenueCatManager", "Active subscriptions: ${customerInfo.activeSubscriptions}")

        // Debug each entitlement
        customerInfo.entitlements.all.forEach { (entitlementId, entitlement) ->
            Log.d("RevenueCatManager", "Entitlement '$entitlementId': isActive = ${entitlement.isActive}, productIdentifier = ${entitlement.productIdentifier}")
        }

        val activeEntitlements = customerInfo.entitlements.active
        Log.d("RevenueCatManager", "Active entitlements: ${activeEntitlements.keys}")

        // Returns FREE here even if activeSubscriptions is non-empty, because only entitlements
        // decide paid versus free.
        if (activeEntitlements.isEmpty()) {
            Log.d("RevenueCatManager", "Detected tier: Free (no active entitlements)")
            return Plan.FREE
        }

        // Build product to tier mapping from config
        val productTierMap = buildProductTierMap()

        // Check active subscriptions for concrete product IDs first
        Log.d("RevenueCatManager", "Checking active subscriptions for tier detection...")
        // The first subscription in the SDK's iteration order that matches wins, so with several
        // active products the result depends on that order.
        for (subscription in customerInfo.activeSubscriptions) {
            Log.d("RevenueCatManager", "Active subscription: $subscription")

            // First check if this is a known product ID
            val tier = productTierMap[subscription]
            if (tier != null) {
                Log.d("RevenueCatManager", "Detected tier: ${tier.label} (from active subscription: $subscription)")
                return tier
            }

            // Fallback: check if subscription is directly a tier name
            val lowerSub = subscription.lowercase()
            // Example: an unmapped subscription "X_Unlimited_M" lowercases to "x_unlimited_m",
            // contains "unlimited", and returns UNLIMITED. A mapped ID would already have returned
            // its map value above.
            if (lowerSub.contains("unlimited")) {
                Log.d("RevenueCatManager", "Detected tier: Unlimited (from active subscription name: $subscription)")
                return Plan.UNLIMITED
            }
        }

        // Check entitlement identifiers as fallback
        for ((entitlementId, entitlement) in activeEntitlements) {
            val productId = entitlement.productIdentifier
            val lowerEntitlement = entitlementId.lowercase()
            Log.d("RevenueCatManager", "Analyzing entitlement '$entitlementId' with product '$productId'")

            // Check entitlement ID (common patterns)
            if (lowerEntitlement.contains("unlimited") || productId.lowercase().contains("unlimited")) {
                Log.d("RevenueCatManager", "Detected tier: Unlimited (entitlement: $entitlementId, product: $productId)")
                return Plan.UNLIMITED
            }

            // Check product ID mapping
            val tier = productTierMap[productId]
            if (tier == Plan.UNLIMITED) {
                Log.d("RevenueCatManager", "Detected tier: Unlimited (mapped from product: $productId)")
                return Plan.UNLIMITED
            }
        }

        // Check for Pro tier
        for ((entitlementId, entitlement) in activeEntitlements) {
            val productId = entitlement.productIdentifier
            val lowerEntitlement = entitlementId.lowercase()

            // Any key or product ID containing the letters "pro" in any case matches. Example:
            // "Premium_PRO_1" becomes "premium_pro_1" and returns PRO.
            if (lowerEntitlement.contains("pro") || productId.lowercase().contains("pro")) {
                Log.d("RevenueCatManager", "Detected tier: Pro (entitlement: $entitlementId, product: $productId)")
                return Plan.PRO
            }

            val tier = productTierMap[productId]
            if (tier == Plan.PRO) {
                Log.d("RevenueCatManager", "Detected tier: Pro (mapped from product: $productId)")
                return Plan.PRO
            }
        }

        // Default to Pro if any entitlement exists but we couldn't categorize it
        Log.d("RevenueCatManager", "Could not categorize entitlement, assuming Pro for: ${activeEntitlements.entries.first().key}")
        return Plan.PRO
    }

    /**
     * Load customer info, throttled unless forceRefresh is true
     */
    public fun loadCustomerInfo(forceRefresh: Boolean = false) {
        // Clearing the cached info when unconfigured means observers and detectTier see no
        // customer data rather than an old value.
        if (!_isConfigured.value) {
            Log.w("RevenueCatManager", "⚠️ Cannot load customer info - RevenueCat not configured")
            _isCustomerInfoLoading.value = false
            _customerInfo.value = null
            return
        }

        // Rate limiting: skip calls within the minimum interval unless forced
        if (!forceRefresh) {
            // Example: last load at 10,000 ms and a call at 13,000 ms gives 3,000, which is under
            // 5,000, so the call is skipped without updating the timestamp. A call at 15,000 ms
            // gives 5,000 and proceeds.
            val now = System.currentTimeMillis()
            val timeSinceLastLoad = now - lastCustomerInfoLoadTime
            if (timeSinceLastLoad < minRefreshIntervalMs) {
                Log.d("RevenueCatManager", "🚫 Throttling customer info load (${timeSinceLastLoad}ms ago, min interval: ${minRefreshIntervalMs}ms)")
                return
            }
            // The timestamp is recorded before the request is sent, so a request that later fails
            // still blocks the next unforced load for five seconds.
            lastCustomerInfoLoadTime = now
        } else {
            lastCustomerInfoLoadTime = System.currentTimeMillis()
        }

        Log.d("RevenueCatManager", "🔄 Loading customer info...")
        // Throttled returns never reach this line, so they leave the loading flag as it was.
        _isCustomerInfoLoading.value = true

        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                Log.d("RevenueCatManager", "✅ Customer info loaded successfully - Active entitlements: ${customerInfo.entitlements.active.keys}")
                // The cached object is replaced whole, and collectors of customerInfo receive the
                // new instance.
                _customerInfo.value = customerInfo
                _isCustomerInfoLoading.value = false
            }

            override fun onError(error: PurchasesError) {
                Log.e("RevenueCatManager", "❌ Failed to load customer info: ${error.message} (Code: ${error.code})")
                // The flag is cleared on error too, so observers never stay stuck in a loading
                // state after a failed request.
                _isCustomerInfoLoading.value = false
                // Keep cached data if available
            }
        })
    }

    /**
     * Load offerings, throttled unless forceRefresh is true
     */
    public fun loadOfferings(forceRefresh: Boolean = false) {
        if (!_isConfigured.value) {
            Log.w("RevenueCatManager", "⚠️ Cannot load offerings - RevenueCat not configured")
            // Unlike customer info, offerings have no loading flag, so only the null value signals
            // absence.
            _offerings.value = null
            return
        }

        // Rate limiting: skip calls within the minimum interval unless forced
        if (!forceRefresh) {
            val now = System.currentTimeMillis()
            val timeSinceLastLoad = now - lastOfferingsLoadTime
            if (timeSinceLastLoad < minRefreshIntervalMs) {
                Log.d("RevenueCatManager", "🚫 Throttling offerings load (${timeSinceLastLoad}ms ago, min interval: ${minRefreshIntervalMs}ms)")
                return
            }
            lastOfferingsLoadTime = now
        } else {
            lastOfferingsLoadTime = System.currentTimeMillis()
        }

        Log.d("RevenueCatManager", "🔄 Loading offerings...")

        Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsCallback {
            override fun onReceived(offerings: Offerings) {
                Log.d("RevenueCatManager", "✅ Offerings loaded successfully - Current offering: ${offerings.current?.identifier}")
                Log.d("RevenueCatManager", "🎁 Available offerings: ${offerings.all.keys}")
                // The whole Offerings object is cached, including non-current offerings, which
                // buildProductTierMap scans.
                _offerings.value = offerings
            }

            override fun onError(error: PurchasesError) {
                Log.e("RevenueCatManager", "❌ Failed to load offerings: ${error.message} (Code: ${error.code})")
                // Keep existing offerings on error
            }
        })
    }

    /**
     * Present paywall to user
     */
    public fun presentPaywall(activity: Activity) {
        // An unconfigured SDK shows the generic error dialog instead of attempting a purchase
        // flow.
        if (!_isConfigured.value) {
            Log.w("RevenueCatManager", "⚠️ Cannot present paywall - RevenueCat not configured")
            showErrorDialog(activity)
            return
        }

        // Show our own PaywallDialogFragment when a current offering exists
        val offerings = _offerings.value
        // A current offering is required. Offerings that contain only non-current entries still
        // count as unavailable and reach the error dialog below.
        if (offerings?.current != null) {
            Log.d("RevenueCatManager", "🎯 Presenting paywall via DialogFragment")
            try {
                // Only an AppCompatActivity provides supportFragmentManager; any other Activity
                // gets the error dialog.
                val fragmentManager = (activity as? AppCompatActivity)?.supportFragmentManager
                if (fragmentManager == null) {
                    Log.w("RevenueCatManager", "No FragmentManager available; cannot show paywall dialog")
                    showErrorDialog(activity)
                    return
                }
                // Prevent stacked dialogs
                (fragmentManager.findFragmentByTag("PaywallDialogFragment") as? DialogFragment)?.dismissAllowingStateLoss()

                // The paywall fragment is InjectedDialogFragment, hosting RevenueCat's paywall dialog
                val dialog = InjectedDialogFragment()
                dialog.show(fragmentManager, "PaywallDialogFragment")
                // Set only after show() returns, so an exception from show() leaves the sync flag
                // unchanged.
                _pendingSync.value = true
            } catch (e: Exception) {
                Log.e("RevenueCatManager", "❌ Failed to present paywall dialog", e)
                showErrorDialog(activity)
            }
            return
        }

        Log.w("RevenueCatManager", "⚠️ No offerings available")
        showErrorDialog(activity)
    }

    /**
     * Show error dialog for subscription issues
     */
    public fun showErrorDialog(activity: Activity) {
        val errorMsg = _errorMessage.value
        val errorCode = _errorCode.value
        // Example: a 200-character error message prints its first 150 characters followed by
        // "...". The code line appears only inside the technical details, that is, when the
        // message is non-blank.
        val message = buildString {
            append("We're experiencing technical difficulties with our subscription service. Please try again later or contact support if the issue persists.")
            if (!errorMsg.isNullOrBlank()) {
                append("\n\nTechnical details:\n")
                if (!errorCode.isNullOrBlank()) {
                    append("Error Code: $errorCode\n")
                }
                append(errorMsg.take(150))
                if (errorMsg.length > 150) append("...")
            }
        }

        AlertDialog.Builder(activity)
            .setTitle("Subscription Unavailable")
            .setMessage(message)
            .setPositiveButton("Try Again") { _, _ ->
                // Reset error state and retry
                _errorMessage.value = null
                _errorCode.value = null
                // Retries without forceRefresh, so if the previous load ran under five seconds
                // ago, that load is silently skipped.
                loadOfferings()
                loadCustomerInfo()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * Called at start-up: once configured, reloads customer info (throttled), so an entitlement
     * that has expired since the last load no longer counts as active.
     */
    public suspend fun checkExpirationStatus() {
        // The load is unforced, so it is skipped within five seconds of the previous customer-info
        // load.
        if (_isConfigured.value) {
            Log.d("RevenueCatManager", "Checking subscription expiration status")
            loadCustomerInfo()
        }
    }

    /**
     * Update customer info directly with the CustomerInfo from a transaction result
     */
    public fun updateCustomerInfo(customerInfo: CustomerInfo) {
        Log.d("RevenueCatManager", "🔄 Updating customer info directly after transaction")
        // Bypasses the SDK request, so neither the loading flag nor the throttle timestamp
        // changes.
        _customerInfo.value = customerInfo
        Log.d("RevenueCatManager", "✅ Customer info updated - Active entitlements: ${customerInfo.entitlements.active.keys}")
    }

    // DefaultLifecycleObserver implementation
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Both flags become true together only when configure() gets through its initial loads.
        // The refresh here is unforced, so it is skipped if the last load was under five seconds
        // ago.
        if (_isConfigured.value && _isReady.value) {
            Log.d("RevenueCatManager", "🔄 App came to foreground, refreshing customer info")
            loadCustomerInfo(forceRefresh = false) // Throttled refresh
        }
    }
}
