package app.ui2

import dorvaren.app.TextStyle

// ===== STYLE TEMPLATES =====

/**
 * A named text style preset with its category and a preview style.
 */
data class StyleTemplate(
    @JvmField
    val name: String,
    val description: String,
    val category: DisplayMode,
    @JvmField
    val style: TextStyle,
    @JvmField
    val previewStyle: TextStyle
)
