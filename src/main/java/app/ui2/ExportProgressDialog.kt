package app.ui2

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Handles export progress dialog UI and state management.
 */
class ExportProgressDialog(
    val context: Context,
    val onCancel: () -> Unit,
    val onRetry: () -> Unit,
    val onRetryEnabled: (() -> Boolean)?
) {
    /**
     * Holds whichever dialog is currently shown; showErrorDialog replaces it with the error
     * dialog, so dismiss() closes that one instead.
     */
    var dialog: androidx.appcompat.app.AlertDialog? = null
    var progressBar: ProgressBar? = null
    var statusText: TextView? = null
    var percentText: TextView? = null
    var actionButton: Button? = null
    
    // Status tracking for deep logging
    var currentPhase: String? = null
    var phaseStartTime: Long = 0
    /**
     * Zero means unset; showErrorDialog then reports the run time as "Unknown".
     */
    var exportStartTime: Long = 0
    /**
     * Milliseconds summed per phase name, so a phase that is entered again later adds to its
     * earlier total.
     */
    val phaseDurations = mutableMapOf<String, Long>()
    
    /** Runs before the dialog closes when the user goes on with the export in the background. */
    var backgroundExportContinueAction: (() -> Unit)? = null
    var backgroundExportCancelAction: (() -> Unit)? = onCancel
    var retryAction: (() -> Unit)? = onRetry

    fun dismissDialog() = dismiss()

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Start timing a new phase. Call this when a significant phase starts.
     */
    fun startPhase(phaseName: String?) {
        val currentTime = System.currentTimeMillis()
        // Null, empty or unchanged names are ignored, so repeated updates with the same status
        // keep the running timer instead of restarting it.
        if (phaseName != null && phaseName.isNotEmpty() && phaseName != currentPhase) {
            // End previous phase if exists
            currentPhase?.let { prevPhase ->
                val duration = currentTime - phaseStartTime
                // A phase of 10 ms or less is dropped rather than added, but the new phase still
                // starts below.
                if (duration > 10) { // Only record phases that took > 10ms
                    phaseDurations[prevPhase] = (phaseDurations[prevPhase] ?: 0L) + duration
                    Log.d("ExportProgressDialog", "Phase '$prevPhase' took ${duration}ms (total: ${phaseDurations[prevPhase]}ms)")
                }
            }
            
            // Start new phase
            currentPhase = phaseName
            phaseStartTime = currentTime
        }
    }
    
    /**
     * Update the progress bar with percentage and status message.
     */
    fun updateProgress(status: String?, progressPercent: Float) {
        // toInt truncates, then the value is clamped: 99.9 -> 99, -5 -> 0, 150 -> 100.
        val progress = progressPercent.toInt().coerceIn(0, 100)
        
        // Deep logging for progress tracking
        Log.d("ExportProgressDialog", "Updating progress: ${progressPercent}% -> ${progress}% - Status: $status")
        
        // Track phases internally (debug builds only)
        if (SubtitleUtils.isDebuggable(context)) {
            // Status strings double as phase names here.
            startPhase(status)
        }
        
        progressBar?.progress = progress
        percentText?.text = "$progress%"
        
        // Handle status message; a null status leaves it unchanged
        if (status != null) {
            // Empty hides the line; text and colour stay as they were for the next non-empty
            // status.
            if (status.isEmpty()) {
                // Hide status when empty
                statusText?.visibility = View.GONE
            } else {
                // Show status and update text directly
                statusText?.visibility = View.VISIBLE
                statusText?.text = status
                
                // Color status text based on progress (not phase detection)
                when {
                    // Uses the clamped integer, so 94.9 becomes 94 and keeps the secondary colour.
                    progress >= 95 -> {
                        statusText?.setTextColor(Color.parseColor("#FF6200EE")) // Accent
                        Log.d("ExportProgressDialog", "Final stage status: $status")
                    }
                    else -> {
                        statusText?.setTextColor(Color.parseColor("#FF757575")) // Secondary
                    }
                }
            }
        }
    }

    fun showErrorDialog(errorMessage: String?, failedPhase: String?, showRetryButton: Boolean) {
        // Returning here leaves the progress dialog untouched and showing.
        if (!SubtitleUtils.isActivityValid(context)) {
            io.sentry.android.core.SentryLogcatAdapter.w("ExportProgressDialog", "Cannot show error dialog - activity is not valid")
            return
        }
        
        // Calculate how long the export ran
        val duration = System.currentTimeMillis() - exportStartTime
        // The subtraction above is meaningless while exportStartTime is unset, so it is only
        // formatted when positive.
        val durationText = if (exportStartTime > 0) {
            formatDuration(duration)
        } else {
            "Unknown"
        }
        
        // Create error dialog
        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 40)
        }
        
        // Title
        val titleText = TextView(context).apply {
            text = "Export Failed"
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#FFD32F2F"))
            setPadding(0, 0, 0, 16)
        }
        mainLayout.addView(titleText)
        
        // Error message
        val errorText = TextView(context).apply {
            text = errorMessage
            textSize = 14f
            setPadding(0, 0, 0, 12)
        }
        mainLayout.addView(errorText)
        
        // Failed phase
        if (failedPhase != null) {
            val phaseText = TextView(context).apply {
                text = "Failed during: $failedPhase"
                textSize = 12f
                setTextColor(Color.parseColor("#FF757575"))
                setPadding(0, 0, 0, 8)
            }
            mainLayout.addView(phaseText)
        }
        
        // Duration
        val durationTextView = TextView(context).apply {
            text = "Export ran for: $durationText"
            textSize = 12f
            setTextColor(Color.parseColor("#FF757575"))
            setPadding(0, 0, 0, 16)
        }
        mainLayout.addView(durationTextView)
        
        // ScrollView to contain content
        val errorScrollView = ScrollView(context).apply {
            addView(mainLayout)
        }
        
        // Close the progress dialog first
        dialog?.dismiss()
        
        // Create a non-cancelable error dialog
        val builder = MaterialAlertDialogBuilder(context)
            .setView(errorScrollView)
        builder.setCancelable(false)
        builder.setNegativeButton("Close") { _, _ -> onCancel() }
        
        // Retry is offered only when onRetryEnabled is set and returns true.
        if (showRetryButton && onRetryEnabled?.invoke() == true) {
            builder.setPositiveButton("Retry Export") { _, _ -> onRetry() }
        }
        
        // From here on, dismiss() closes the error dialog rather than the progress dialog.
        dialog = builder.create()
        
        dialog?.show()
    }
    
    companion object {
        /**
         * Format duration in milliseconds to a readable string
         */
        @JvmStatic
        fun formatDuration(durationMs: Long): String {
            // Examples: 999 -> "999ms", 1500 -> "1.5s", 125300 -> "2m 5.3s". String.format uses
            // the default locale, so the decimal separator may be a comma.
            return when {
                durationMs < 1000 -> "${durationMs}ms"
                durationMs < 60000 -> String.format("%.1fs", durationMs / 1000.0)
                else -> {
                    val minutes = durationMs / 60000
                    val seconds = (durationMs % 60000) / 1000.0
                    String.format("%dm %.1fs", minutes, seconds)
                }
            }
        }
    }
}

internal val Context.isDebuggable: Boolean get() = SubtitleUtils.isDebuggable(this)
internal fun Context.isActivityValid(): Boolean = SubtitleUtils.isActivityValid(this)
