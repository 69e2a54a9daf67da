/*
 * Handles a click on the error dialog's button in one of two ways. Outside debuggable builds, or
 * when no phase timings were recorded, it dismisses the dialog and runs retryAction. Otherwise it
 * swaps the dialog for a scrollable error analysis built from the owner's phaseDurations. The
 * analysis shows the error, the failed phase if known, the total duration, and each phase sorted
 * by time with its share of the total. The replacement dialog is stored back in owner.dialog in
 * place of the one it closes.
 */
package app.ui2

import android.content.DialogInterface
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Error dialog button: retries the export, or in debug builds first shows a phase breakdown. */
class ExportErrorDialogListener(
    private val owner: ExportProgressDialog,
    private val errorMessage: String,
    private val failedPhase: String?,
    private val exportDuration: String,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val context = owner.context
        val phaseDurations = owner.phaseDurations
        // In debug builds, show detailed phase breakdown
        if (context.isDebuggable && phaseDurations.isNotEmpty()) {
            // If the activity is not valid, the click only logs a warning. The dialog is neither
            // replaced nor retried.
            if (!context.isActivityValid()) {
                android.util.Log.w("ExportProgressDialog", "Cannot show debug error summary - activity is not valid")
                return
            }

            val debugView = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 32, 32, 32)
            }

            val debugTitle = TextView(context).apply {
                text = "Debug: Error Analysis"
                textSize = 18f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setPadding(0, 0, 0, 16)
            }
            debugView.addView(debugTitle)

            val errorText = TextView(context).apply {
                text = "Error: $errorMessage"
                textSize = 14f
                setTextColor(Color.parseColor("#FFD32F2F"))
                setPadding(0, 0, 0, 8)
            }
            debugView.addView(errorText)

            if (failedPhase != null) {
                val phaseText = TextView(context).apply {
                    text = "Failed during: $failedPhase"
                    textSize = 12f
                    setTextColor(Color.parseColor("#FF757575"))
                    setPadding(0, 0, 0, 8)
                }
                debugView.addView(phaseText)
            }

            val durationText = TextView(context).apply {
                text = "Total duration: $exportDuration"
                textSize = 12f
                setTextColor(Color.parseColor("#FF757575"))
                setPadding(0, 0, 0, 16)
            }
            debugView.addView(durationText)

            val phaseBreakdownTitle = TextView(context).apply {
                text = "Phase Breakdown:"
                textSize = 14f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setPadding(0, 0, 0, 8)
            }
            debugView.addView(phaseBreakdownTitle)

            // Turns exportDuration back into milliseconds. It accepts "850ms" (850), "12.5s"
            // (12500) and "1m 30s", which splits at "m" into "1" and " 30s", giving (60+30)*1000 =
            // 90000. Any other format, or a number that fails to parse, falls back to the sum of
            // the recorded phase durations.
            val totalDurationMs = try {
                when {
                    exportDuration.endsWith("ms") -> exportDuration.removeSuffix("ms").toFloat().toLong()
                    exportDuration.endsWith("s") && !exportDuration.contains("m") -> (exportDuration.removeSuffix("s").toFloat() * 1000).toLong()
                    exportDuration.contains("m") && exportDuration.contains("s") -> {
                        val parts = exportDuration.split("m")
                        val minutes = parts[0].toFloat()
                        val seconds = parts[1].trim().removeSuffix("s").toFloat()
                        ((minutes * 60 + seconds) * 1000).toLong()
                    }
                    else -> phaseDurations.values.sumOf { it.toLong() }
                }
            } catch (e: Exception) {
                phaseDurations.values.sumOf { it.toLong() }
            }
            // The longest phases come first. The percentage is truncated, so a 1200 ms phase out
            // of a 90000 ms total shows 1%.
            phaseDurations.entries.sortedByDescending { it.value }.forEach { (phase, duration) ->
                val percentage = if (totalDurationMs > 0) {
                    ((duration.toFloat() / totalDurationMs) * 100).toInt()
                } else {
                    0
                }
                // A phase is listed when it took more than 50 ms or at least 1% of the total. For
                // example, 40 ms out of 2000 ms (2%) is still shown. When the total is zero, only
                // the 50 ms test applies.
                if (duration > 50 || (totalDurationMs > 0 && duration.toFloat() / totalDurationMs >= 0.01f)) {
                    // Skip phases that are both short and a negligible share of the total
                    val debugPhaseText = TextView(context).apply {
                        text = "• $phase: ${ExportProgressDialog.formatDuration(duration)} ($percentage%)"
                        textSize = 12f
                        setPadding(16, 4, 0, 4)
                        setTextColor(Color.parseColor("#FF757575"))
                    }
                    debugView.addView(debugPhaseText)
                }
            }

            val debugScrollView = ScrollView(context).apply {
                addView(debugView)
            }

            // The current dialog is dismissed before the new one is assigned. The analysis
            // therefore replaces the error dialog instead of stacking on top of it.
            owner.dialog?.dismiss()
            owner.dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
                .setView(debugScrollView)
                .setCancelable(false)
                .setPositiveButton("Retry Export") { dialogInterface, _ ->
                    owner.dismissDialog()
                    // Retry dismisses the analysis dialog and then runs retryAction if one is set.
                    // Cancel only dismisses.
                    owner.retryAction?.invoke()
                }
                .setNegativeButton("Cancel") { dialogInterface, _ ->
                    owner.dismissDialog()
                }
                .create()
            owner.dialog?.show()
        } else {
            // Outside debug builds, dismiss and retry right away
            owner.dismissDialog()
            owner.retryAction?.invoke()
        }
    }
}
