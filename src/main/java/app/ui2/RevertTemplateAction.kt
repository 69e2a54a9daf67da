package app.ui2

/**
 * Ends a template preview. Variant 0 keeps the applied template. Any other variant restores the
 * recorded original on the subtitle it was taken from.
 */
class RevertTemplateAction(
        val activity: dorvaren.app.VideoEditorActivity,
        val originalStyle:
                kotlin.jvm.internal.Ref.ObjectRef<dorvaren.app.TextStyle?>,
        val originalItemId:
                kotlin.jvm.internal.Ref.ObjectRef<String?>,
        val variant: Int,
) : kotlin.jvm.functions.Function0<Unit> {

    override fun invoke() {
        when (variant) {
            0 -> {
                // Apply Template to Current: keep the template style that is already applied

                // Update buttons
                activity.refreshKaraokeButtons()
                activity.updateTemplateButtons()

                // Show feedback
                android.widget.Toast.makeText(
                    activity,
                    "Template applied to current subtitle",
                    android.widget.Toast.LENGTH_SHORT
                ).show()

                // Clear stored references since template is now applied permanently
                originalStyle.element = null
                // Clearing the slots lets the next template apply record a fresh original instead
                // of this one.
                originalItemId.element = null

                // Clear current style tracker
                activity.currentStyle = null
            }

            else -> {
                val textOverlayView = activity.findViewById<dorvaren.app.TextOverlayView>(dorvaren.app.R.id.textOverlayView)

                // Revert: Restore the original style and background settings for this specific subtitle
                if (originalStyle.element != null && originalItemId.element != null) {
                    // The subtitle is found by id. If it has been removed since, nothing is
                    // restored, but the slots are still cleared below.
                    val subtitle = textOverlayView.subtitleItems
                        .find { it.id == originalItemId.element }

                    subtitle?.let {
                        val restoredStyle = originalStyle.element!!
                        // Only the style and background fields are restored. Karaoke flags, words
                        // and highlight colour set by the template stay.
                        val restoredSubtitle = it.copy(
                            style = restoredStyle,
                            hasBackground = restoredStyle.hasBackground,
                            backgroundColor = restoredStyle.backgroundColor,
                            backgroundOpacity = restoredStyle.backgroundOpacity,
                            backgroundPadding = restoredStyle.backgroundPadding,
                            cornerRadius = restoredStyle.cornerRadius
                        )
                        textOverlayView.updateSubtitleItem(it.id, restoredSubtitle)
                    }
                }

                // Clear current style tracker
                activity.currentStyle = null

                // Update buttons
                activity.updateTemplateButtons()

                // Clear the stored references
                originalStyle.element = null
                originalItemId.element = null
            }

        }
    }

}
