// Stand-in for RevenueCat's paywall dialog (com.revenuecat.purchases.ui.revenuecatui), which the
// registry does not serve. A plain placeholder: the offering's packages (the options' offering, else
// the current one), Restore and Close. Billing can't be had here, so buying reports a purchase
// error; restoring reports what the stand-in store holds (nothing paid). Only a test's own call to
// the listener can complete a purchase. Close, like dismissing the dialog, calls the options'
// dismiss request, as RevenueCat's dialog does.
package com.revenuecat.purchases.ui.revenuecatui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback

@Composable
fun PaywallDialog(paywallDialogOptions: PaywallDialogOptions) {
    var visible by remember { mutableStateOf(true) }
    var status by remember { mutableStateOf("") }
    if (!visible) return
    val listener = paywallDialogOptions.listener
    val close: () -> Unit = { visible = false; paywallDialogOptions.dismissRequest?.invoke() }
    Dialog(onDismissRequest = close) {
        Surface {
            Column(Modifier.padding(24.dp)) {
                Text("Paywall")
                (paywallDialogOptions.offering ?: currentOffering())?.availablePackages?.forEach { pkg ->
                    Button(onClick = {
                        val error = PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError, "Billing is not available")
                        status = error.message
                        listener?.onPurchaseError(error)
                    }) { Text("${pkg.product.title} ${pkg.product.price}") }
                }
                Button(onClick = { restore(listener) { status = it } }) { Text("Restore") }
                TextButton(onClick = close) { Text("Close") }
                if (status.isNotEmpty()) Text(status)
            }
        }
    }
}

/** The current offering of the configured store; none before Purchases is configured. */
private fun currentOffering(): Offering? {
    // Only an offering reported before getOfferings returns is shown, while RevenueCat's dialog
    // waits for offerings to load.
    var current: Offering? = null
    try {
        Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsCallback {
            override fun onReceived(offerings: Offerings) { current = offerings.current }

            override fun onError(error: PurchasesError) {}
        })
    } catch (e: UninitializedPropertyAccessException) {
    }
    return current
}

private fun restore(listener: PaywallListener?, onStatus: (String) -> Unit) {
    val callback = object : ReceiveCustomerInfoCallback {
        override fun onReceived(customerInfo: CustomerInfo) { listener?.onRestoreCompleted(customerInfo) }

        override fun onError(error: PurchasesError) {
            onStatus(error.message)
            listener?.onRestoreError(error)
        }
    }
    try {
        Purchases.sharedInstance.restorePurchases(callback)
    } catch (e: UninitializedPropertyAccessException) {
        // When Purchases is not configured, the restore gets a configuration error, which shows as
        // status text and goes to the listener's restore error.
        callback.onError(PurchasesError(PurchasesErrorCode.ConfigurationError, e.message ?: "Purchases is not configured"))
    }
}
