package app.ui2

import androidx.compose.runtime.MutableState

/**
 * Turns a paywall error into a user-facing message and shows it.
 */
class ErrorMessageUpdater(
    private val errorType: String?,
    private val viewModel: SubscriptionManager,
    private val loadingState: MutableState<Boolean>,
    private val errorCode: String?,
    private val errorMessageState: MutableState<String>,
    private val errorVisibleState: MutableState<Boolean>,
) {
    suspend fun run() {
        // A null or blank errorType does nothing; loading, message and visibility stay untouched.
        if (errorType != null && !errorType.isBlank()) {
            loadingState.value = false
            // A restore failure is reported only when a restore was attempted.
            if (viewModel.paywallState.value == PurchaseEvent.ATTEMPTED_RESTORE) {
                viewModel.onRestoreFailed(errorType)
            }
            val userMessage =
                buildString {
                    append(
                        when {
                            // Configuration is checked before network, so text containing both
                            // gets the configuration message.
                            errorType.contains("configuration", ignoreCase = true) ->
                                "We're experiencing technical difficulties with our subscription service. Please try again later."

                            errorType.contains("network", ignoreCase = true) ->
                                "Please check your internet connection and try again."

                            else ->
                                "Something went wrong. Please try again in a few minutes."
                        },
                    )
                    append("\n\n")
                    append("Technical details:")
                    append("\n")
                    errorCode?.let {
                        if (it.isNotBlank()) {
                            append("Error Code: $it")
                            append("\n")
                        }
                    }
                    // Raw text is capped at 200 characters. For example, 250 characters shows the
                    // first 200 followed by "...".
                    val maxLen = 200
                    append(errorType.take(maxLen))
                    if (errorType.length > maxLen) append("...")
                }
            errorMessageState.value = userMessage
            errorVisibleState.value = true
            return
        }
    }
}
