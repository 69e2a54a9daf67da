/*
 * Receives RevenueCat customer-info and offerings results and writes them into the state holders
 * of the given RevenueCatManager, logging details along the way. Each success overload is picked
 * by the result type and ignores callbackType; only onError needs it to know which request failed.
 * Both failure kinds write the same errorCode and errorMessage fields, so the latest failure of
 * either kind is what remains. A received offerings set is also compared with the paywall offering
 * named in the manager's config, and a mismatch is only logged as a warning.
 */
package app.ui2

import android.util.Log
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import io.sentry.android.core.SentryLogcatAdapter

class RevenueCatCallback(
    private val manager: RevenueCatManager,
    private val callbackType: Int
) : ReceiveCustomerInfoCallback, ReceiveOfferingsCallback {
    
    override fun onReceived(customerInfo: CustomerInfo) {
        // The info is stored before the loading flag is lowered, so anything reacting to the flag
        // turning false already sees the new value.
        manager.customerInfoState.value = customerInfo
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
                // code.name stores the error enum's constant name as a plain string.
                manager.errorCode.value = error.code.name
                manager.errorMessage.value = error.message
                // Only this branch lowers customerInfoLoadingState; the other branch leaves
                // loading flags as they are.
                manager.customerInfoLoadingState.value = false
                
                SentryLogcatAdapter.e("RevenueCatManager", "❌ Failed to load customer info")
                SentryLogcatAdapter.e("RevenueCatManager", "🔢 Error code: ${error.code}")
                SentryLogcatAdapter.e("RevenueCatManager", "💬 Error message: ${error.message}")
                SentryLogcatAdapter.e("RevenueCatManager", "🔍 Underlying error: ${error.underlyingErrorMessage}")
            }
            else -> {
                manager.errorCode.value = error.code.name
                manager.errorMessage.value = error.message
                
                SentryLogcatAdapter.e("RevenueCatManager", "❌ Failed to load offerings")
                SentryLogcatAdapter.e("RevenueCatManager", "🔢 Error code: ${error.code}")
                SentryLogcatAdapter.e("RevenueCatManager", "💬 Error message: ${error.message}")
                SentryLogcatAdapter.e("RevenueCatManager", "🔍 Underlying error: ${error.underlyingErrorMessage}")
            }
        }
    }
    
    override fun onReceived(offerings: Offerings) {
        // Offerings are stored first, whatever the outcome of the mismatch check below.
        manager.offeringsState.value = offerings
        
        Log.d("RevenueCatManager", "✅ Offerings loaded successfully")
        Log.d("RevenueCatManager", "📦 Available offerings: ${offerings.all.keys}")
        Log.d("RevenueCatManager", "⭐ Current offering: ${offerings.current?.identifier ?: "none"}")
        
        // Warn when the configured offering differs from RevenueCat's current one
        val configuredOfferingId = manager.config.currentConfig.value.subscription.paywallOffering
        // The value 'default' turns the check off. Example: configured 'promo' with current
        // 'standard', or with no current offering at all, warns; configured 'default' never warns.
        if (configuredOfferingId != "default" && 
            offerings.current?.identifier != configuredOfferingId) {
            SentryLogcatAdapter.w("RevenueCatManager", "⚠️  OFFERING MISMATCH:")
            SentryLogcatAdapter.w("RevenueCatManager", "   📋 Configured offering: '$configuredOfferingId'")
            SentryLogcatAdapter.w("RevenueCatManager", "   ⭐ RevenueCat current offering: '${offerings.current?.identifier ?: "null"}'")
            SentryLogcatAdapter.w("RevenueCatManager", "   💡 The app will try to use the configured offering instead")
        }
        
        // With no current offering the package listing is skipped.
        offerings.current?.let { offering ->
            Log.d("RevenueCatManager", "📋 Current offering packages:")
            offering.availablePackages.forEach { pkg ->
                Log.d("RevenueCatManager", "  📦 ${pkg.packageType}: ${pkg.product.id} - ${pkg.product.title}")
                Log.d("RevenueCatManager", "    💰 Price: ${pkg.product.price}")
            }
        }
    }
}
