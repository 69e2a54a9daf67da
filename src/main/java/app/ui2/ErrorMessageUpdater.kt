/*
 * Shows a dialog that explains a paywall error, built from a raw error message and an optional
 * code. When run is called with a non-blank message, it hides the paywall. If a restore was being
 * attempted, it tells the subscription manager the restore failed. It then writes a friendly
 * sentence plus technical details into dialogMessage and sets dialogVisible.
 */
package app.ui2

import androidx.compose.runtime.MutableState

/**
 * Turns a paywall error into a user-facing message and shows it.
 */
class ErrorMessageUpdater(
    private val errorMessage: String?,
    private val subscriptionManager: SubscriptionManager,
    private val paywallVisible: MutableState<Boolean>,
    private val errorCode: String?,
    private val dialogMessage: MutableState<String>,
    private val dialogVisible: MutableState<Boolean>,
) {
    suspend fun run() {
        // A null or blank errorMessage does nothing; paywall, message and visibility stay untouched.
        if (errorMessage != null && !errorMessage.isBlank()) {
            paywallVisible.value = false
            if (subscriptionManager.paywallState.value == PurchaseEvent.ATTEMPTED_RESTORE) {
                subscriptionManager.onRestoreFailed(errorMessage)
            }
            val userMessage =
                buildString {
                    append(
                        when {
                            // The configuration check comes first, so a message that mentions both
                            // configuration and network gets the service-difficulty text.
                            errorMessage.contains("configuration", ignoreCase = true) ->
                                "We're experiencing technical difficulties with our subscription service. Please try again later."

                            errorMessage.contains("network", ignoreCase = true) ->
                                "Please check your internet connection and try again."

                            else ->
                                "Something went wrong. Please try again in a few minutes."
                        },
                    )
                    append("\n\n")
                    append("Technical details:")
                    append("\n")
                    // A null or blank code adds no line, so the details go straight to the raw
                    // message.
                    errorCode?.let {
                        if (it.isNotBlank()) {
                            append("Error Code: $it")
                            append("\n")
                        }
                    }
                    // Only the first 200 characters of the raw message are shown, so a
                    // 250-character message becomes 200 characters plus an ellipsis.
                    val maxLen = 200
                    append(errorMessage.take(maxLen))
                    if (errorMessage.length > maxLen) append("...")
                }
            dialogMessage.value = userMessage
            dialogVisible.value = true
            return
        }
    }
}
