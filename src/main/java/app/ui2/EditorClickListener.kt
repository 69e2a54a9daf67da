/*
 * Runs one editor action, chosen by the integer code given at construction, so one listener class
 * can serve every editor button. Codes 0 to 6 map to templates, add, delete, language picker,
 * video export, subtitle export and play/pause, and any other value opens the style editor.
 * Several branches first read the subtitle list from the TextOverlayView and show a toast instead
 * of acting when it is empty. The language branch builds a whole picker dialog: its rows, search
 * box, radio group and Generate button all share one selectedCode variable.
 */
package app.ui2

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import dorvaren.app.R
import dorvaren.app.TextOverlayView
import dorvaren.app.VideoEditorActivity

class EditorClickListener(val activity: VideoEditorActivity, val action: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val a = activity
        when (action) {
            0 -> { // Templates opener (needs at least one subtitle)
                if (a.findViewById<TextOverlayView>(R.id.textOverlayView).getSubtitleItems().isEmpty()) {
                    Toast.makeText(a, "Add some subtitles first to apply templates", Toast.LENGTH_SHORT).show()
                } else {
                    // Templates open only when a subtitle can be found for preview. A null result
                    // shows a toast and leaves the panel closed.
                    val target = a.getSubtitleForStyling()
                    if (target != null) {
                        Log.d("Templates", "Opening templates with selected subtitle: ${target.text}")
                        a.toggleTemplatesPanel()
                    } else {
                        Toast.makeText(a, "Could not select a subtitle for preview", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            1 -> a.addSubtitle()
            2 -> { // Delete selected with confirmation
                val textOverlayView = a.findViewById<TextOverlayView>(R.id.textOverlayView)
                if (textOverlayView.getSubtitleItems().isEmpty()) {
                    Toast.makeText(a, "No subtitles to delete", Toast.LENGTH_SHORT).show()
                } else {
                    // A non-empty list is not enough, because a subtitle must also be selected for
                    // the dialog to have something to name and delete.
                    val subtitleToDelete = textOverlayView.getSelectedSubtitleItem()
                    if (subtitleToDelete == null) {
                        Toast.makeText(a, "Please select a subtitle to delete", Toast.LENGTH_SHORT).show()
                    } else {
                        // Empty subtitle text is shown as (empty), so the quoted snippet in the
                        // message is never blank.
                        val snippet = subtitleToDelete.text.ifEmpty { "(empty)" }
                        AlertDialog.Builder(a)
                            .setTitle("Delete Subtitle")
                            .setMessage("Are you sure you want to delete this subtitle?\n\n\"$snippet\"\n\nThis action cannot be undone.")
                            .setPositiveButton("Delete") { _, _ -> a.deleteSelectedSubtitle() }
                            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                            .show()
                    }
                }
            }
            3 -> { // Language picker
                val onLanguageSelected: (String?) -> Unit = { languageCode -> a.generateSubtitles(languageCode) }

                val supportedLanguages = a.configRepository.supportedLanguages
                val displayNames = a.configRepository.languageNames

                // Detect system language
                val systemLanguageCode: String? = run {
                    // The locale from the device info is tried first, with Locale.getDefault() as
                    // the fallback. Any failure gives null instead of stopping the dialog.
                    val tag = try {
                        a.deviceInfoProvider.collectDeviceInfo().locale
                    } catch (e: Exception) { null }
                    try {
                        // Only the primary subtag is kept: en-US becomes en_US, splits into [en,
                        // US] and gives en, which can then be compared with the entries of
                        // supportedLanguages.
                        val primary = (tag ?: java.util.Locale.getDefault().toString())
                            .replace('-', '_')
                            .split('_')
                            .firstOrNull()
                        primary?.lowercase()
                    } catch (e: Exception) { null }
                }

                // The list is copied, so the reordering never changes supportedLanguages itself. A
                // supported system language moves to index 0, so [de, en, fr] with system language
                // en becomes [en, de, fr].
                val ordered = java.util.ArrayList(supportedLanguages)
                if (systemLanguageCode != null && !systemLanguageCode.isNullOrBlank() && ordered.contains(systemLanguageCode)) {
                    ordered.remove(systemLanguageCode)
                    ordered.add(0, systemLanguageCode)
                }

                val dialog = android.app.Dialog(a)
                dialog.setContentView(R.layout.dialog_language_picker)
                dialog.setCancelable(true)

                // UI refs
                val radioGroup = dialog.findViewById<android.widget.RadioGroup>(R.id.languageRadioGroup)
                val searchEditText = dialog.findViewById<android.widget.EditText>(R.id.languageSearchEditText)

                // Track selection for filtered updates
                var selectedCode: String? = null

                // Build options
                val radioItems = mutableListOf<Pair<android.widget.LinearLayout, android.widget.RadioButton>>()
                var addedSeparator = false
                ordered.forEachIndexed { index, code ->
                    val container = a.layoutInflater.inflate(R.layout.item_radio_language, radioGroup, false) as android.widget.LinearLayout
                    val rb = container.findViewById<android.widget.RadioButton>(R.id.item_radio_button)
                    val tv = container.findViewById<android.widget.TextView>(R.id.item_text)
                    tv.text = displayNames[code] ?: code
                    rb.tag = code
                    container.tag = code
                    // Each button's id is its position in ordered, so a checked id equals that
                    // row's index in radioItems, and check(0) selects the first row.
                    rb.id = index
                    container.setOnClickListener {
                        radioGroup.check(rb.id)
                        selectedCode = container.tag as? String
                    }
                    radioGroup.addView(container)
                    radioItems.add(Pair(container, rb))
                    // A pinned system language is always the first row, so the divider falls right
                    // after it. The flag keeps the divider to one.
                    if (!addedSeparator && code == systemLanguageCode) {
                        // Add a minimal visual separator after system language pinned at top
                        val divider = android.view.View(a)
                        // The divider is 1 dp tall in pixels, with a minimum of 1 so it stays
                        // visible. Density 2.75 gives 2 px, and density 0.75 would give 0, which
                        // is raised to 1.
                        val heightPx = (1 * a.resources.displayMetrics.density).toInt().coerceAtLeast(1)
                        val lp = android.widget.RadioGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
                        lp.setMargins(0, (6 * a.resources.displayMetrics.density).toInt(), 0, (6 * a.resources.displayMetrics.density).toInt())
                        divider.layoutParams = lp
                        divider.setBackgroundColor(Color.parseColor("#22000000"))
                        radioGroup.addView(divider)
                        addedSeparator = true
                    }
                }

                // Row 0 is checked before the checked-change listener is attached below. That
                // listener therefore does not run here, so the highlight is applied by hand next.
                if (radioItems.isNotEmpty()) {
                    radioGroup.check(0)
                    selectedCode = (radioItems[0].first.tag as? String)
                }

                // Highlight the initially checked entry
                if (radioItems.isNotEmpty()) {
                    VideoEditorActivity.updateLanguageSelection(radioItems, 0)
                }

                // Search handling
                searchEditText.addTextChangedListener(object : android.text.TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    // The trimmed, lowercased query is matched against the language code only,
                    // never against the display name, so typing part of a shown name can hide
                    // every row.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        val q = s?.toString()?.trim()?.lowercase() ?: ""
                        radioItems.forEach { item ->
                            val code = item.first.tag as? String ?: ""
                            val match = q.isEmpty() || code.lowercase().contains(q)
                            item.first.visibility = if (match) android.view.View.VISIBLE else android.view.View.GONE
                        }
                        // When nothing matches, the first row is forced visible and checked, so a
                        // language can still be chosen. Otherwise the current selection stays as
                        // it is, even when its row is hidden.
                        if (radioItems.isNotEmpty() && radioItems.all { it.first.visibility == android.view.View.GONE }) {
                            radioItems.firstOrNull()?.first?.visibility = android.view.View.VISIBLE
                            radioItems.firstOrNull()?.second?.let { radioGroup.check(it.id) }
                            selectedCode = (radioItems.firstOrNull()?.first?.tag as? String)
                        }
                    }
                    override fun afterTextChanged(s: android.text.Editable?) {}
                })

                // Every later check, whether from a row tap or the no-match fallback, updates
                // selectedCode and the highlight here.
                radioGroup.setOnCheckedChangeListener { group, checkedId ->
                    val selected = group.findViewById<android.widget.RadioButton>(checkedId)
                    selectedCode = selected?.tag as? String
                    VideoEditorActivity.updateLanguageSelection(radioItems, checkedId)
                }

                val cancelButton = dialog.findViewById<android.widget.Button>(R.id.cancelButton)
                val generateButton = dialog.findViewById<android.widget.Button>(R.id.generateButton)

                cancelButton.setOnClickListener { dialog.dismiss() }
                // The dialog is dismissed before the callback runs. The callback receives the last
                // selected code, which is null only if no rows were built.
                generateButton.setOnClickListener {
                    dialog.dismiss()
                    onLanguageSelected(selectedCode)
                }

                dialog.show()
                // The window is sized after show() to 90% of the screen width and 80% of its
                // height, so 1080x2400 px gives 972x1920.
                dialog.window?.setLayout(
                    (a.resources.displayMetrics.widthPixels * 0.9).toInt(),
                    (a.resources.displayMetrics.heightPixels * 0.8).toInt()
                )
            }
            4 -> a.exportVideo()
            5 -> a.exportSubtitles()
            6 -> { // Play/pause
                val playerNow = a.player
                // A null player counts as not playing and takes the else branch, where play() is
                // skipped by the safe call.
                if (playerNow?.isPlaying == true) {
                    playerNow?.pause()
                    FontAwesomeIcons.setIcon(a.playFab!!, "play")
                    a.stopProgressUpdates()
                } else {
                    playerNow?.play()
                    FontAwesomeIcons.setIcon(a.playFab!!, "pause")
                    a.startProgressUpdates()
                }
            }
            else -> { // Style editor
                if (a.findViewById<TextOverlayView>(R.id.textOverlayView).getSubtitleItems().isEmpty()) {
                    Toast.makeText(a, "Add some subtitles first to edit style", Toast.LENGTH_SHORT).show()
                } else {
                    a.getSubtitleForStyling()
                    a.toggleLayerPanel()
                }
            }
        }
    }
}
