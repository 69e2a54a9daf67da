package app.ui2

import dorvaren.app.TextStyle

// ===== STYLE TEMPLATES =====

/**
 * A named text style preset with its category and a preview style.
 */
data class StyleTemplate(
    val name: String,
    val description: String,
    val category: DisplayMode,
    val style: TextStyle,
    val previewStyle: TextStyle
)
