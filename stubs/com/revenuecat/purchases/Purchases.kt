// Stand-in for RevenueCat's Purchases SDK (com.revenuecat.purchases), which the registry does not
// serve. Billing can't be had here: this answers unpaid. Customer info carries no entitlement; the
// offerings are the stand-in catalogue (StoreCatalogue.kt), its one offering the current one. Only a
// test that builds its own CustomerInfo can present a paid one.
package com.revenuecat.purchases

import android.content.Context
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import java.util.UUID

enum class LogLevel { DEBUG }

enum class PurchasesErrorCode { ConfigurationError, PurchaseNotAllowedError }

class PurchasesError(
    val code: PurchasesErrorCode,
    val message: String,
    val underlyingErrorMessage: String? = null,
)

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String) {
    class Builder(private val context: Context, private val apiKey: String) {
        fun build() = PurchasesConfiguration(context, apiKey)
    }
}

class Purchases private constructor(val configuration: PurchasesConfiguration) {
    /** An anonymous user id for this install, made when the SDK is configured. */
    val appUserID: String = UUID.randomUUID().toString()

    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) {
        callback.onReceived(CustomerInfo(EntitlementInfos(emptyMap()), emptySet(), appUserID))
    }

    /** Restoring finds what the store holds for this install: nothing, the store being unpaid. */
    fun restorePurchases(callback: ReceiveCustomerInfoCallback) = getCustomerInfo(callback)

    fun getOfferings(callback: ReceiveOfferingsCallback) {
        callback.onReceived(Offerings(storeCatalogue, mapOf(storeCatalogue.identifier to storeCatalogue)))
    }

    companion object {
        @JvmStatic
        var logLevel: LogLevel? = null

        @JvmStatic
        val frameworkVersion: String = "stand-in"

        private var instance: Purchases? = null

        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException("Purchases is not configured")

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases {
            require(configuration.apiKey.isNotBlank()) { "API key is empty" }
            return Purchases(configuration).also { instance = it }
        }
    }
}
