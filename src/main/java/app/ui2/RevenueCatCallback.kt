package app.ui2

import android.util.Log
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback

/**
 * One instance can serve both RevenueCat callbacks; callbackType only matters in onError, since
 * each success has its own overload.
 */
class RevenueCatCallback(
    private val manager: RevenueCatManager,
    private val callbackType: Int
) : ReceiveCustomerInfoCallback, ReceiveOfferingsCallback {
    
    override fun onReceived(customerInfo: CustomerInfo) {
        manager.customerInfoState.value = customerInfo
        // Clears the loading flag on success; on failure only the type 0 branch clears it.
        manager.customerInfoLoadingState.value = false
        
        Log.d("RevenueCatManager", "✅ Customer info loaded successfully")
        Log.d("RevenueCatManager", "👤 User ID: ${customerInfo.originalAppUserId}")
        Log.d("RevenueCatManager", "🎫 Active subscriptions: ${customerInfo.activeSubscriptions}")
        Log.d("RevenueCatManager", "🔓 Active entitlements: ${customerInfo.entitlements.active.keys}")
        Log.d("RevenueCatManager", "🔒 All entitlements: ${customerInfo.entitlements.all.keys}")
    }
    
    override fun onError(error: PurchasesError) {
        // 0 handles customer info requests, any other value offerings requests
        when (callbackType) {
            0 -> {
                // The code is stored by enum name, so observers compare strings rather than the
                // enum.
                manager.errorCode.value = error.code.name
                manager.errorMessage.value = error.message
                manager.customerInfoLoadingState.value = false
                
                io.sentry.android.core.E_2.d("RevenueCatManager", "❌ Failed to load customer info")
                io.sentry.android.core.E_2.d("RevenueCatManager", "🔢 Error code: ${error.code}")
                io.sentry.android.core.E_2.d("RevenueCatManager", "💬 Error message: ${error.message}")
                io.sentry.android.core.E_2.d("RevenueCatManager", "🔍 Underlying error: ${error.underlyingErrorMessage}")
            }
            else -> {
                // An offerings failure leaves customerInfoLoadingState as it was, since no
                // customer info request is pending.
                manager.errorCode.value = error.code.name
                manager.errorMessage.value = error.message
                
                io.sentry.android.core.E_2.d("RevenueCatManager", "❌ Failed to load offerings")
                io.sentry.android.core.E_2.d("RevenueCatManager", "🔢 Error code: ${error.code}")
                io.sentry.android.core.E_2.d("RevenueCatManager", "💬 Error message: ${error.message}")
                io.sentry.android.core.E_2.d("RevenueCatManager", "🔍 Underlying error: ${error.underlyingErrorMessage}")
            }
        }
    }
    
    override fun onReceived(offerings: Offerings) {
        // Stored before logging, so observers see the offerings even if logging throws.
        manager.offeringsState.value = offerings
        
        Log.d("RevenueCatManager", "✅ Offerings loaded successfully")
        Log.d("RevenueCatManager", "📦 Available offerings: ${offerings.all.keys}")
        Log.d("RevenueCatManager", "⭐ Current offering: ${offerings.current?.identifier ?: "none"}")
        
        // Warn when the configured offering differs from RevenueCat's current one
        val configuredOfferingId = manager.config.configuredOffering
        // "default" skips the check. Otherwise a null current offering also counts as a mismatch,
        // e.g. configured "promo" with current null.
        if (configuredOfferingId != "default" && 
            offerings.current?.identifier != configuredOfferingId) {
            io.sentry.android.core.E_2.r("RevenueCatManager", "⚠️  OFFERING MISMATCH:")
            io.sentry.android.core.E_2.r("RevenueCatManager", "   📋 Configured offering: '$configuredOfferingId'")
            io.sentry.android.core.E_2.r("RevenueCatManager", "   ⭐ RevenueCat current offering: '${offerings.current?.identifier ?: "null"}'")
            io.sentry.android.core.E_2.r("RevenueCatManager", "   💡 The app will try to use the configured offering instead")
        }
        
        // With no current offering, no packages are logged.
        offerings.current?.let { offering ->
            Log.d("RevenueCatManager", "📋 Current offering packages:")
            offering.availablePackages.forEach { pkg ->
                Log.d("RevenueCatManager", "  📦 ${pkg.packageType}: ${pkg.product.id} - ${pkg.product.title}")
                Log.d("RevenueCatManager", "    💰 Price: ${pkg.product.price}")
            }
        }
    }
}
