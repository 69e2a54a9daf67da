/*
 * Holds one choice's display text, icon name, recommended flag and Quality value.
 */
package app.ui2

data class QualityOption(
    val title: String,
    val description: String,
    val iconName: String,
    val isRecommended: Boolean,
    val quality: Quality
)
