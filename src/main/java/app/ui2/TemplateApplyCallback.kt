package app.ui2

/**
 * Runs when a template is picked. Variant 0 styles one subtitle and records its pre-template style
 * so RevertTemplateAction can restore it. Any other variant styles the selected subtitle's track,
 * or every subtitle, and drops the revert record. The two ObjectRef slots are shared with
 * RevertTemplateAction, so writes here are seen there.
 */
class TemplateApplyCallback(
        val activity: dorvaren.app.VideoEditorActivity,
        val originalStyle:
                kotlin.jvm.internal.Ref.ObjectRef<dorvaren.app.TextStyle?>,
        val originalItemId:
                kotlin.jvm.internal.Ref.ObjectRef<String?>,
        val variant: Int,
) : kotlin.jvm.functions.Function1<dorvaren.app.TextStyle, Unit> {
    override fun invoke(templateStyle: dorvaren.app.TextStyle) {
        when (variant) {

            0 -> {
                android.util.Log.d("Templates", "Template selected callback triggered")

                val textOverlayView = activity.findViewById<dorvaren.app.TextOverlayView>(dorvaren.app.R.id.textOverlayView)

                // First check if there's already a selected subtitle
                var selectedSubtitle = textOverlayView.selectedSubtitleItem

                // If no subtitle selected, try to auto-select one based on current playback position
                if (selectedSubtitle == null) {
                    // With no player the position counts as 0, so the subtitle whose midpoint is
                    // nearest the start wins.
                    val currentPositionMs = activity.player?.currentPosition ?: 0L
                    val allSubtitles = mutableListOf<dorvaren.app.SubtitleItem>()

                    // Active subtitles first, all subtitles if none are active
                    allSubtitles.addAll(textOverlayView.getActiveSubtitleItems())
                    // All subtitles are searched only when none is active at this position. If
                    // both lists are empty, nothing is selected and the template is not applied.
                    if (allSubtitles.isEmpty()) {
                        allSubtitles.addAll(textOverlayView.subtitleItems)
                    }

                    // Find the subtitle closest to current playback position
                    selectedSubtitle = allSubtitles.minByOrNull {
                        // Distance is measured from the subtitle's midpoint. Example: 1000–3000 ms
                        // has midpoint 2000, so at 2600 ms the distance is 600. Integer division
                        // truncates, so 1000–2001 gives 1500. On a tie, minByOrNull keeps the
                        // first match in list order.
                        Math.abs(((it.startTimeMs + it.endTimeMs) / 2) - currentPositionMs)
                    }

                    // If we found one, select it in the overlay view
                    selectedSubtitle?.let {
                        // Keeps the overlay's selection on the subtitle the template is about to
                        // change.
                        textOverlayView.selectSubtitle(it.id)
                        android.util.Log.d("Templates", "Auto-selected subtitle '${it.text}' at ${it.startTimeMs}-${it.endTimeMs}")
                    }
                }

                android.util.Log.d("Templates", "Selected subtitle: ${selectedSubtitle?.text}")

                // Store original style before applying template (for revert)
                if (originalStyle.element == null && selectedSubtitle != null) {
                    // Only the first template applied records the original. Picking several
                    // templates in a row still lets revert return to the style from before any
                    // template.
                    originalStyle.element = selectedSubtitle.style
                    originalItemId.element = selectedSubtitle.id
                    android.util.Log.d("Templates", "Stored original style for revert")
                }

                // The let block ends with Log.d, which returns a non-null Int, so the error log
                // after ?: runs only when no subtitle was found.
                selectedSubtitle?.let { subtitle ->
                    android.util.Log.d("Templates", "Applying template to subtitle: ${subtitle.text}")

                    // Check if karaoke mode is enabled in the template
                    val karaokeEnabled = templateStyle.karaokeEnabled
                    // The karaoke flag is read from the raw template. Every other value comes from
                    // the upgraded style.
                    val upgradedStyle = activity.upgradeTemplateStyle(templateStyle)
                    // Upgraded style carrying the subtitle text in its first field
                    val styleToApply = upgradedStyle.copy(subtitle.text)

                    // Create karaoke words if karaoke is enabled
                    val karaokeWords = if (karaokeEnabled) {
                        // Existing word timings are kept when the template is applied again. Words
                        // are generated from the subtitle's own time range and text only when the
                        // list is empty.
                        if (subtitle.karaokeWords.isEmpty()) {
                            // Generate karaoke words from text
                            app.ui2.WordTimingSplitter.splitToWords(
                                subtitle.startTimeMs,
                                subtitle.endTimeMs,
                                subtitle.text
                            )
                        } else {
                            subtitle.karaokeWords
                        }
                    } else {
                        // A template without karaoke discards any existing word timings.
                        kotlin.collections.emptyList()
                    }

                    // Apply template style, its background settings and karaoke to the current subtitle
                    val updatedSubtitle = subtitle.copy(
                        style = styleToApply,
                        isKaraoke = karaokeEnabled,
                        karaokeWords = karaokeWords,
                        // Set highlightColor for karaoke
                        highlightColor = if (karaokeEnabled && upgradedStyle.karaokeHighlightColor != 0)
                            upgradedStyle.karaokeHighlightColor
                        else subtitle.highlightColor,
                        // When disabling karaoke, turn karaoke background off
                        karaokeUseBackground = if (karaokeEnabled) upgradedStyle.karaokeUseBackground else false,
                        hasBackground = upgradedStyle.hasBackground,
                        backgroundColor = upgradedStyle.backgroundColor,
                        backgroundOpacity = upgradedStyle.backgroundOpacity,
                        backgroundPadding = upgradedStyle.backgroundPadding,
                        cornerRadius = upgradedStyle.cornerRadius
                    )
                    // Background fields live on the subtitle as well as inside its style, so both
                    // are written. A template highlight colour of 0 leaves the subtitle's own
                    // highlight as it was.
                    textOverlayView.updateSubtitleItem(subtitle.id, updatedSubtitle)

                    // Update global default style
                    activity.defaultStyle = upgradedStyle
                    // Update current style tracker (but NOT originalStyle - keep it for Revert)
                    activity.currentStyle = upgradedStyle

                    android.util.Log.d("Templates", "Template applied successfully")
                } ?: android.util.Log.e("Templates", "No selected subtitle to apply template to")
            }

            else -> {
                // Apply template to all subtitles
                val textOverlayView = activity.findViewById<dorvaren.app.TextOverlayView>(dorvaren.app.R.id.textOverlayView)
                // The selection is read once, before any item is updated. It decides the scope of
                // the change and does not itself change.
                val selectedSubtitle = textOverlayView.selectedSubtitleItem
                val allSubtitles = textOverlayView.subtitleItems


                // With a selection, only subtitles on the same track change. With no selection,
                // every subtitle does.
                if (selectedSubtitle != null) {
                    // Only apply to subtitles on the same track as the selected subtitle
                    val sameTrackSubtitles = allSubtitles.filter { it.track == selectedSubtitle.track }

                    // The same template steps run for each subtitle, so word generation uses that
                    // subtitle's own times and text.
                    val updatedSubtitles = sameTrackSubtitles.map { subtitle ->

                        // Check if karaoke mode is enabled in the template
                        val karaokeEnabled = templateStyle.karaokeEnabled

                        val upgradedTemplateStyle = activity.upgradeTemplateStyle(templateStyle)
                        // Upgraded style carrying the subtitle text in its first field
                        val styleToApply = upgradedTemplateStyle.copy(subtitle.text)

                        val karaokeWords = if (karaokeEnabled) {
                            if (subtitle.karaokeWords.isEmpty()) {
                                // Generate karaoke words from text for immediate highlighting visibility
                                app.ui2.WordTimingSplitter.splitToWords(
                                    subtitle.startTimeMs,
                                    subtitle.endTimeMs,
                                    subtitle.text
                                )
                            } else {
                                subtitle.karaokeWords
                            }
                        } else {
                            kotlin.collections.emptyList()
                        }

                        // Apply template style and its background settings to subtitle, including karaoke mode
                        subtitle.copy(
                            style = styleToApply,
                            isKaraoke = karaokeEnabled,
                            karaokeWords = karaokeWords,
                            // Set highlightColor for karaoke
                            highlightColor = if (karaokeEnabled && upgradedTemplateStyle.karaokeHighlightColor != 0)
                                upgradedTemplateStyle.karaokeHighlightColor
                            else subtitle.highlightColor,
                            // When disabling karaoke, turn karaoke background off
                            karaokeUseBackground = if (karaokeEnabled) upgradedTemplateStyle.karaokeUseBackground else false,
                            hasBackground = upgradedTemplateStyle.hasBackground,
                            backgroundColor = upgradedTemplateStyle.backgroundColor,
                            backgroundOpacity = upgradedTemplateStyle.backgroundOpacity,
                            backgroundPadding = upgradedTemplateStyle.backgroundPadding,
                            cornerRadius = upgradedTemplateStyle.cornerRadius
                        )
                    }
                    // Update all subtitles at once
                    updatedSubtitles.forEach { updatedSubtitle ->
                        textOverlayView.updateSubtitleItem(updatedSubtitle.id, updatedSubtitle)
                    }

                    // Update global default style
                    activity.defaultStyle = templateStyle

                    // Refresh buttons to reflect the new template settings
                    activity.refreshKaraokeButtons()
                    activity.updateTemplateButtons()

                    android.widget.Toast.makeText(
                        activity,
                        "Template applied to all subtitles",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // No selected subtitle, apply to all
                    val updatedSubtitles = allSubtitles.map { subtitle ->

                        // Check if karaoke mode is enabled in the template
                        val karaokeEnabled = templateStyle.karaokeEnabled

                        val upgradedTemplateStyle = activity.upgradeTemplateStyle(templateStyle)
                        // Upgraded style carrying the subtitle text in its first field
                        val styleToApply = upgradedTemplateStyle.copy(subtitle.text)

                        val karaokeWords = if (karaokeEnabled) {
                            if (subtitle.karaokeWords.isEmpty()) {
                                // Generate karaoke words from text for immediate highlighting visibility
                                app.ui2.WordTimingSplitter.splitToWords(
                                    subtitle.startTimeMs,
                                    subtitle.endTimeMs,
                                    subtitle.text
                                )
                            } else {
                                subtitle.karaokeWords
                            }
                        } else {
                            kotlin.collections.emptyList()
                        }

                        // Apply template style and its background settings to subtitle, including karaoke mode
                        subtitle.copy(
                            style = styleToApply,
                            isKaraoke = karaokeEnabled,
                            karaokeWords = karaokeWords,
                            // Set highlightColor for karaoke
                            highlightColor = if (karaokeEnabled && upgradedTemplateStyle.karaokeHighlightColor != 0)
                                upgradedTemplateStyle.karaokeHighlightColor
                            else subtitle.highlightColor,
                            // When disabling karaoke, turn karaoke background off
                            karaokeUseBackground = if (karaokeEnabled) upgradedTemplateStyle.karaokeUseBackground else false,
                            hasBackground = upgradedTemplateStyle.hasBackground,
                            backgroundColor = upgradedTemplateStyle.backgroundColor,
                            backgroundOpacity = upgradedTemplateStyle.backgroundOpacity,
                            backgroundPadding = upgradedTemplateStyle.backgroundPadding,
                            cornerRadius = upgradedTemplateStyle.cornerRadius
                        )
                    }
                    // Update all subtitles at once
                    updatedSubtitles.forEach { updatedSubtitle ->
                        textOverlayView.updateSubtitleItem(updatedSubtitle.id, updatedSubtitle)
                    }

                    // Update global default style
                    activity.defaultStyle = templateStyle

                    // Refresh buttons to reflect the new template settings
                    activity.refreshKaraokeButtons()
                    activity.updateTemplateButtons()

                    android.widget.Toast.makeText(
                        activity,
                        "Template applied to all subtitles",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }

                // Clear stored references
                originalStyle.element = null
                // After a bulk apply there is nothing to revert. A later revert finds both slots
                // null and restores nothing.
                originalItemId.element = null
            }
        }
    }

}
