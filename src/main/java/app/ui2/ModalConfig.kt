package app.ui2

/**
 * Configuration for modal appearance and content
 */
data class ModalConfig(
    val title: String,
    val description: String,
    val primaryButtonText: String = "Upgrade to Pro",
    val secondaryButtonText: String,
    val iconName: String = "crown",
    val iconColor: Int,
    val primaryButtonColor: Int,
    val secondaryButtonColor: Int,
    val primaryButtonTextColor: Int = android.graphics.Color.WHITE, // White
    val secondaryButtonTextColor: Int, // Custom text color for secondary button
    val backgroundColors: IntArray,
    val showCloseButton: Boolean = true,
    val primaryButtonGradient: Boolean = true, // Enable gradient for primary button
    val secondaryButtonGradient: Boolean = false // Secondary button uses solid color
)
