/*
 * Shows a list dialog of four export qualities. Tapping a row closes the dialog and then calls the
 * callback with that row's Quality, while Cancel closes it without calling back. Only High is
 * flagged as recommended.
 */
package app.ui2

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Asks for the export quality; the chosen option's quality is handed to [onQualitySelected].
 */
class ExportQualityDialog(
    private val context: Context,
    private val onQualitySelected: (Quality) -> Unit
) {
    /**
     * The list order is the row order: setItems reports the index which, so reordering here
     * changes what each tap returns.
     */
    val options = listOf(
        QualityOption("Low", "Smallest file, quick to share", "bolt", false, Quality.LOW),
        QualityOption("Medium", "Balanced size and quality", "adjust", false, Quality.MEDIUM),
        QualityOption("High", "Sharp video for most uses", "star", true, Quality.HIGH),
        QualityOption("Ultra", "Best quality, largest file", "gem", false, Quality.ULTRA)
    )

    private var dialog: AlertDialog? = null

    fun show() {
        // Each label is the title, an optional suffix, a newline and the description, for example
        // High (Recommended) over Sharp video for most uses.
        val labels = options.map { option ->
            option.title + (if (option.isRecommended) " (Recommended)" else "") + "\n" + option.description
        }.toTypedArray()
        dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Export Quality")
            .setItems(labels) { _, which -> onOptionSelected(options[which].quality) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun onOptionSelected(quality: Quality) {
        dismiss()
        onQualitySelected(quality)
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
