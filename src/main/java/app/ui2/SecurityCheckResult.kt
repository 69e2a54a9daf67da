package app.ui2

/**
 * Security check result
 */
data class SecurityCheckResult(
    val isSecure: Boolean,
    val issues: List<String>
)
