package dorvaren.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.ui2.SubtitleUtils
import app.ui2.AppLovinAdManager
import app.ui2.BaseActivity
import app.ui2.CheckerboardDrawable
import app.ui2.ExportProgressDialog
import app.ui2.Quality
import app.ui2.ExportQualityDialog
import app.ui2.ExportErrorRunnable
import app.ui2.VideoExporter
import app.ui2.PromoDialog
import app.ui2.continueFreeExport
import app.ui2.FontAwesomeIcons
import app.ui2.Project
import app.ui2.ProjectRepository
import app.ui2.RevenueCatManager
import app.ui2.SubscriptionManager
import app.ui2.Plan as SubscriptionTier
import app.ui2.TemplatesFragment
import app.ui2.TextStyleFragment
import app.ui2.TemplateApplyCallback
import app.ui2.RevertTemplateAction
import kotlin.jvm.internal.Ref
import app.ui2.TimeSegmentStatus
import app.ui2.TranslationApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import dorvaren.app.config.AdTriggerConfig
import dorvaren.app.config.ConfigRepository
import dorvaren.app.config.DeviceInfoProvider
import dorvaren.app.config.FeatureConfig
import kotlinx.coroutines.launch
import androidx.appcompat.app.AlertDialog
import app.ui2.ProjectLoadResult
import app.ui2.PlayerStateListener
import app.ui2.VideoEditorPlayerListener
import com.google.gson.Gson
import dorvaren.app.config.AppLovinConfig
import dorvaren.app.config.RemoteConfig
import androidx.appcompat.widget.Toolbar
import storage.StorageChecker
import kotlinx.coroutines.Job
import app.headers.RequestHeaders
import app.ui2.CancelTranscribeCoroutine
import app.ui2.TranscriptionCompleteTask
import app.ui2.TranscriptionResult
import app.ui2.transcribeVideo
import app.ui2.ProjectThumbnailLoader
import app.ui2.projectCreationJob
import app.ui2.projectTapCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope

/**
 * Most members are public because helpers in app.ui2 receive this activity and read or call them;
 * the listeners, panels and fragments are wired in onCreate.
 */
class VideoEditorActivity : BaseActivity() {
    /**
     * Assigned in onCreate after the project load has been launched; until then every
     * timelineView?. call is skipped.
     */
    @JvmField var timelineView: TimelineView? = null
    /**
     * The subtitle preview; most code also finds it by R.id.textOverlayView, and both refer to the
     * view assigned in onCreate.
     */
    var textOverlayView: TextOverlayView? = null
        private set
    var playFab: FloatingActionButton? = null
        private set
    /**
     * The self-reposting position runnable. It is kept so cancelPositionUpdate can remove its
     * pending post, and each postPositionUpdate replaces it.
     */
    private var positionUpdateRunnable: Runnable? = null
    /**
     * The bottom bar's translate button, stored in onCreate so applyTranslation can relabel it
     * with the target language's name.
     */
    private var translateButton: LinearLayout? = null
    /**
     * Transcription language code, null for auto-detect; set by the picker and generateSubtitles,
     * and restored from a saved project when its primaryLanguage isn't blank.
     */
    var sourceLanguage: String? = null
    private var translationJob: Job? = null
    /**
     * Translation target code; null (the picker's Auto row over existing subtitles) makes
     * startTranslation drop the translated track instead of translating.
     */
    var targetLanguage: String? = null
    var seekBar: SeekBar? = null
        private set
    /**
     * True between the seek bar's start and stop of touch.
     */
    var isUserSeeking: Boolean = false
    /**
     * Whether playback was running when a seek began; onStopTrackingTouch resumes playback only
     * when this is set.
     */
    @JvmField var wasPlayingBeforeSeek: Boolean = false
    /**
     * The opened saved project, set once getProject returns one; while it is null, export files
     * are named after DorvarenVideo.
     */
    var currentProject: Project? = null
    /**
     * The save, export and transcription paths all return early while this is null.
     */
    var videoUri: Uri? = null
    /**
     * Size passed to the templates panel; 1920×1080 is used while it is null.
     */
    var videoDimensions: Pair<Int, Int>? = null
    private var lastAutoSaveTime: Long = 0L
    var templatesFragment: TemplatesFragment? = null
    var exportProgressDialog: ExportProgressDialog? = null
    var videoExporter: VideoExporter? = null
        private set
    /**
     * Created in onCreate; both export paths dereference it with !!, so they need onCreate to have
     * run.
     */
    private var storageChecker: StorageChecker? = null
    private var isExporting: Boolean = false
    /**
     * Partial wake lock held during an export; disableScreenWake releases it and clears the field.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var retryCount: Int = 0

    /**
     * Nothing in this class assigns these lateinit fields; onCreate and the export paths read
     * them, and reading one before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var projectRepository: ProjectRepository
    lateinit var configRepository: ConfigRepository
    lateinit var subscriptionManager: SubscriptionManager
    lateinit var deviceInfoProvider: DeviceInfoProvider
    lateinit var appLovinAdManager: AppLovinAdManager
    lateinit var revenueCatManager: RevenueCatManager
    lateinit var translationService: TranslationApi

    /**
     * Set by startTranscription. A non-null job with isTranscriptionComplete false is how the back
     * press and confirmPendingAction tell that generation is still running.
     */
    var transcriptionJob: Job? = null
    private var statusMessage: String? = null
    /**
     * Chunk statuses read by updateTranscriptionOverlay; an empty list leaves the arriving overlay
     * hidden.
     */
    private var transcriptionSegments: List<TimeSegmentStatus> = emptyList()
    /**
     * Cleared when a transcription starts. restoreProject sets it from whether saved subtitles
     * exist, and cancelTranscription sets it to true.
     */
    var isTranscriptionComplete: Boolean = false
    /**
     * True while a transcription runs; cleared on finish, on the completion notice and on cancel.
     * Together with the flag above it gates the overlay and the server-side cancel.
     */
    private var isTranscribing: Boolean = false
    /**
     * Last style from the style panel or an applied template. applyStyleToAll and
     * applyStyleToCurrent reuse it, and restyle nothing while it is null.
     */
    private var primaryStyle: TextStyle? = null
    private var secondaryStyle: TextStyle? = null
    @JvmField var player: ExoPlayer? = null
    private var playerView: PlayerView? = null

    /**
     * Main-thread handler that drives the position loop, so its runnable may touch views.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Result of the last translation, placed in front of the originals by applyTranslation;
     * emptied when there is no target language or no primary subtitle.
     */
    var translatedSubtitles: List<SubtitleItem> = emptyList()

    /**
     * Minutes wrap at 60, so hours are not shown: 3,725,000 ms is 62 min 5 s and prints "02:05".
     */
    private fun formatTime(timeMs: Long): String {
        val totalSeconds = timeMs / 1000
        return String.format("%02d:%02d", timeMs / 60000 % 60, totalSeconds % 60)
    }

    /**
     * The checked row shows its divider at full opacity; every other row hides it and dims to 0.8.
     * showLanguagePicker calls this once for the initial check, before the change listener exists.
     */
    private fun updateLanguageRowStates(rows: ArrayList<Pair<LinearLayout, RadioButton>>, checkedId: Int) {
        for ((layout, radioButton) in rows) {
            val divider = layout.findViewById<View>(R.id.radioButtonDivider)
            if (radioButton.id == checkedId) {
                divider.visibility = View.VISIBLE
                layout.alpha = 1.0f
                continue
            }
            divider.visibility = View.GONE
            layout.alpha = 0.8f
        }
    }

    /**
     * Same marking as updateLanguageRowStates, run by the radio group's change listener on each
     * later selection.
     */
    private fun highlightCheckedLanguageRow(rows: ArrayList<Pair<LinearLayout, RadioButton>>, checkedId: Int) {
        for ((layout, radioButton) in rows) {
            val divider = layout.findViewById<View>(R.id.radioButtonDivider)
            if (radioButton.id == checkedId) {
                divider.visibility = View.VISIBLE
                layout.alpha = 1.0f
                continue
            }
            divider.visibility = View.GONE
            layout.alpha = 0.8f
        }
    }

    /**
     * Tries the content provider's display name first, then the URI's last path segment, then a
     * timestamped name.
     */
    fun getProjectNameFromUri(uri: Uri): String {
        Log.d("VideoEditor", "Extracting filename from URI: $uri")
        try {
            // Queries the display name column. An exception, a missing column (index -1) or an
            // empty name falls through to the path-based name below.
            val cursor = contentResolver.query(uri, arrayOf("_display_name"), null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val columnIndex = it.getColumnIndex("_display_name")
                    if (columnIndex != -1) {
                        val displayName = it.getString(columnIndex)
                        Log.d("VideoEditor", "Display name from cursor: $displayName")
                        if (displayName.isNotEmpty()) {
                            // Using the name itself as the fallback keeps a name without a dot
                            // whole: "trip.final.mp4" gives "trip.final", and "notes" stays
                            // "notes".
                            val projectName = displayName.substringBeforeLast('.', displayName)
                            Log.d("VideoEditor", "Final project name: $projectName")
                            return projectName
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("VideoEditor", "Failed to get display name from cursor", e)
        }

        // Used when the provider gives no usable name. A URI with no path segment yields an empty
        // string and so the timestamped name.
        val lastPathSegment = uri.lastPathSegment ?: ""
        Log.d("VideoEditor", "Last path segment: $lastPathSegment")
        val projectName: String
        if (lastPathSegment.isNotEmpty()) {
            projectName = lastPathSegment.substringBeforeLast('.', lastPathSegment)
            Log.d("VideoEditor", "Final project name: $projectName")
        } else {
            projectName = "Video Project ${System.currentTimeMillis()}"
            Log.d("VideoEditor", "Using fallback name: $projectName")
        }
        return projectName
    }

    /**
     * Gives <project name or DorvarenVideo>_yyyyMMdd_HHmmss.mp4, read from the current clock at
     * each call.
     */
    private fun generateExportFileName(): String {
        return "${currentProject?.name ?: "DorvarenVideo"}_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.mp4"
    }

    /**
     * Width of the video when scaled to fit inside the player view, or 0 when unknown.
     */
    fun calculateFitScaledWidth(): Int {
        // Each elvis return yields 0 when the player or its view is missing.
        val videoSize = player?.videoSize ?: return 0
        val playerViewWidth = playerView?.width ?: return 0
        val playerViewHeight = playerView?.height ?: return 0

        // Zero or negative sizes also return 0, which keeps the float divisions below from
        // producing Infinity.
        if (playerViewWidth <= 0 || playerViewHeight <= 0 || videoSize.width <= 0 || videoSize.height <= 0) {
            return 0
        }

        // A ratio of 0 or less counts as square pixels. Otherwise it stretches the width: 720 px
        // at a ratio of 1.5 displays as 1080.
        val pixelAspect = if (videoSize.pixelWidthHeightRatio > 0.0f) videoSize.pixelWidthHeightRatio else 1.0f
        val videoWidth = videoSize.width * pixelAspect
        val widthScale = playerViewWidth / videoWidth
        val heightScale = playerViewHeight.toFloat() / videoSize.height
        // The smaller scale fits the video inside the view. A 1920×1080 video in a 1080×1920 view
        // gives widthScale 0.5625 and heightScale about 1.78, so the result is 1920 × 0.5625 =
        // 1080.
        val scale = if (widthScale < heightScale) widthScale else heightScale
        return (videoWidth * scale).toInt()
    }

    /**
     * Clears what startExport set up: the keep-screen-on window flag and the partial wake lock. A
     * lock no longer held, for instance after its timeout, is left in the field untouched.
     */
    fun disableScreenWake() {
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val lock = wakeLock
            if (lock != null && lock.isHeld) {
                wakeLock?.release()
                wakeLock = null
            }
            Log.d("VideoEditor", "Screen wake management disabled")
        } catch (e: Exception) {
            Log.w("VideoEditor", "Failed to disable screen wake management", e)
        }
    }

    /**
     * Replaces the legacy purple background style with the current defaults.
     */
    private fun migrateLegacyStyle(style: TextStyle): TextStyle {
        // The style is replaced only when both the legacy background color and a corner radius of
        // exactly 12.0 match. The copy sets the background color to 0 and the radius to 0.0; any
        // other style comes back unchanged.
        val legacyColor = Color.parseColor("#BB86FC")
        return if (style.backgroundColor == legacyColor && style.cornerRadius == 12.0f) {
            style.copy(backgroundColor = 0, cornerRadius = 0.0f)
        } else {
            style
        }
    }

    /**
     * A feature_flags preference, true when absent, chooses between handing the result to
     * ExportedVideoPreviewActivity and showing a completion dialog.
     */
    fun onExportComplete(outputPath: String) {
        val sharedPreferences = getSharedPreferences("feature_flags", 0)
        if (sharedPreferences.getBoolean("show_exported_video_after_burn", true)) {
            val intent = Intent(this, ExportedVideoPreviewActivity::class.java)
            try {
                // The preview receives the output as a video_uri string; if parsing throws, it
                // gets the raw path as video_path instead.
                val uri = Uri.parse(outputPath)
                intent.putExtra("video_uri", uri.toString())
                Log.d("VideoEditor", "Passing video URI: $uri")
            } catch (e: Exception) {
                intent.putExtra("video_path", outputPath)
                Log.d("VideoEditor", "Passing video path: $outputPath")
            }
            // The project id is added only when a saved project is open.
            val projectId = currentProject?.id
            if (projectId != null) {
                intent.putExtra("project_id", projectId)
                Log.d("VideoEditor", "Passing project ID: $projectId")
            }
            startActivity(intent)
            // Finishing here leaves the preview without the editor behind it on the back stack.
            finish()
        } else {
            // Done finishes the editor. Open Gallery keeps the editor open and starts ACTION_VIEW
            // on MediaStore's external video collection.
            val dialog = AlertDialog.Builder(this)
                .setTitle("Export Complete!")
                .setMessage("Your video has been saved to the Dorvaren folder in your gallery.")
                .setPositiveButton("Done") { _, _ -> finish() }
                .setNegativeButton("Open Gallery") { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
                }
                .create()
            dialog.show()
        }
    }

    /**
     * A failure to show the paywall is only logged; the editor stays open and no export starts.
     */
    private fun showPaywallForExport() {
        try {
            revenueCatManager.showPaywall(this)
        } catch (e: Exception) {
            Log.e("VideoEditor", "Error showing paywall for export", e)
        }
    }

    // Export members under the names the export helpers (app.ui2) call.
    val videoDurationMs: Long get() = player?.duration ?: 0L
    /**
     * The no-argument startExport runs the full checks of proceedWithExport, not the private
     * three-argument startExport below.
     */
    fun startExport() = proceedWithExport()
    /**
     * Places the export file in an export folder under cacheDir, named by generateExportFileName.
     */
    fun createOutputPath(): String = java.io.File(java.io.File(cacheDir, "export"), generateExportFileName()).path

    /** Posted, so it follows the progress dialog's dismissal when the export returns. */
    fun showExportError(error: Throwable) {
        // A new main-looper Handler is used, so this can be called from any thread.
        Handler(Looper.getMainLooper()).post(ExportErrorRunnable(this, error, 0))
    }
    /** The export dialog's bar alone, its status line kept (ExportRetryCoroutine resets it to 0). */
    fun setProgress(progress: Float) { exportProgressDialog?.updateProgress(null, progress) }

    /**
     * Picks the message by keywords, case-insensitively. "timeout", "network" or "connection"
     * gives the network text; otherwise "retry" gives the service text; otherwise the raw error is
     * shown. "Connection lost, retry" counts as a network error because that test comes first.
     */
    fun showTranscriptionError(errorMessage: String) {
        val userFriendlyMessage = if (!errorMessage.contains("timeout", ignoreCase = true) &&
            !errorMessage.contains("network", ignoreCase = true) &&
            !errorMessage.contains("connection", ignoreCase = true)
        ) {
            if (errorMessage.contains("retry", ignoreCase = true)) {
                "The transcription service is temporarily unavailable.\n\nWould you like to retry?"
            } else {
                "Failed to transcribe audio: $errorMessage\n\nWould you like to retry?"
            }
        } else {
            "Network error detected. This might be due to a slow connection or server issue.\n\nWould you like to retry?"
        }

        // The dialog can't be cancelled, so the user must choose. Retry reopens the language
        // picker rather than restarting with the old language.
        AlertDialog.Builder(this)
            .setTitle("Transcription Failed")
            .setMessage(userFriendlyMessage)
            .setPositiveButton("Retry") { _, _ -> showLanguagePicker() }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
    }

    /**
     * Runs one export: turns on wake management, builds and shows the progress dialog, then runs
     * VideoExporter in lifecycleScope and reports the result. The retry callback calls this method
     * again with the same URI, subtitles and quality.
     */
    private fun startExport(inputUri: Uri, subtitleItems: List<SubtitleItem>, quality: Quality) {
        Log.d("VideoEditor", "=== STARTING EXPORT ===")
        Log.d("VideoEditor", "Video URI: $inputUri")
        Log.d("VideoEditor", "Quality: $quality")
        Log.d("VideoEditor", "Subtitles count: ${subtitleItems.size}")

        try {
            // Keep-screen-on plus a partial wake lock keep the device awake during the export; if
            // this fails, the failure is logged and the export goes on without them.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val powerManager = getSystemService("power") as PowerManager
            val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Dorvaren:ExportWakeLock")
            wakeLock = lock
            // Acquiring with a timeout makes the lock release by itself after 30 × 60 × 1000 =
            // 1,800,000 ms, even if disableScreenWake is never reached.
            lock?.acquire(30 * 60 * 1000L) // 30 minutes timeout
            Log.d("VideoEditor", "Screen wake management enabled for export")
        } catch (e: Exception) {
            Log.w("VideoEditor", "Failed to enable screen wake management", e)
        }

        // Local state shared by the dialog callbacks and the coroutine. The cancel flag suppresses
        // the completion screen, and activeExporter is the exporter that the cancel callback
        // stops.
        var exportCancelled = false
        var activeExporter: VideoExporter? = null
        val onCancel = {
            exportCancelled = true
            disableScreenWake()
        }
        // Cancels the transformer of the exporter running at that moment. Before the coroutine
        // sets activeExporter, or after it finishes, nothing is cancelled.
        val onCancelExporter = {
            activeExporter?.transformer?.cancel()
        }
        // Retry starts a whole new export, with a new dialog and a new wake lock.
        val onRetry = {
            startExport(inputUri, subtitleItems, quality)
        }
        // With four positional arguments this resolves to the file-level ExportProgressDialog
        // function. Its cancel runs onCancel, onCancelExporter and dismiss, in that order.
        val progressDialog = ExportProgressDialog(this, onCancel, onCancelExporter, onRetry)
        exportProgressDialog = progressDialog

        val currentDialog = progressDialog.dialog
        // The dialog is built here only when none is showing and the activity can still show
        // windows; otherwise the export runs without visible progress.
        if (currentDialog == null || !currentDialog.isShowing) {
            if (!SubtitleUtils.isActivityValid(this)) {
                Log.w("ExportProgressDialog", "Cannot show dialog - activity is not valid")
            } else {
                progressDialog.exportStartTime = System.currentTimeMillis()
                // Binds the dialog's bar, status text, percent text and button fields to the
                // inflated layout; percentText points at the timeRemainingText view.
                val view = LayoutInflater.from(this).inflate(R.layout.export_progress_dialog, null)
                progressDialog.progressBar = view.findViewById(R.id.progressBar)
                progressDialog.statusText = view.findViewById(R.id.progressText)
                progressDialog.percentText = view.findViewById(R.id.timeRemainingText)
                val cancelButton = view.findViewById<Button>(R.id.cancelExportButton)
                progressDialog.actionButton = cancelButton
                // The button invokes the dialog's onCancel, which is the combined cancel built at
                // construction.
                cancelButton?.setOnClickListener { progressDialog.onCancel.invoke() }
                val builder = MaterialAlertDialogBuilder(this).setView(view)
                // The dialog can't be cancelled, so back presses and outside taps don't hide it
                // during the export.
                builder.setCancelable(false)
                val dialog = builder.create()
                progressDialog.dialog = dialog
                dialog.show()
            }
        }

        Log.d("VideoEditor", "Progress dialog shown")
        // lifecycleScope ties the export coroutine to the activity: the scope is cancelled when
        // the activity is destroyed, and onDestroy also cancels the transformer.
        lifecycleScope.launch {
            // The exporter is created near the end of onCreate; without one, the coroutine ends at
            // once.
            val exporter = videoExporter ?: return@launch
            activeExporter = exporter
            // Suspends until the exporter returns; only a non-null path counts as a finished
            // export below.
            val outputPath = exporter.export(inputUri, subtitleItems, quality, generateExportFileName())
            activeExporter = null
            // The dialog and the wake lock are released whatever the outcome, before the result is
            // acted on.
            progressDialog.dismiss()
            disableScreenWake()
            // A cancelled export or a null path stops here; otherwise onExportComplete shows the
            // preview or the completion dialog.
            if (!exportCancelled && outputPath != null) {
                onExportComplete(outputPath)
            }
        }
    }

    /**
     * Only primary subtitles are sent: those on track 0 whose id doesn't start with secondary_.
     * With none of them, or with no target language, the translation is cleared and
     * applyTranslation restores the original list.
     */
    private fun startTranslation() {
        val subtitles = findViewById<TextOverlayView>(R.id.textOverlayView).subtitleItems
        val primarySubtitles = subtitles.filter { it.track == 0 && !it.id.startsWith("secondary_") }
        val language = targetLanguage
        if (primarySubtitles.isNotEmpty() && language != null) {
            val loadingCard = findViewById<View>(R.id.translationLoadingCard)
            val loadingText = findViewById<TextView>(R.id.loadingText)
            loadingCard?.visibility = View.VISIBLE
            loadingText?.text = "Translating subtitles..."
            // On success, the translated list is merged into the overlay and the timeline and the
            // project is saved. Any exception shows a short toast and keeps the earlier
            // translation.
            lifecycleScope.launch {
                try {
                    translatedSubtitles = translationService.translate(primarySubtitles, language)
                    applyTranslation()
                    saveProject()
                } catch (e: Exception) {
                    Log.e("VideoEditor", "Translation failed", e)
                    Toast.makeText(this@VideoEditorActivity, "Translation failed", Toast.LENGTH_SHORT).show()
                } finally {
                    // The loading card is hidden after both outcomes.
                    loadingCard?.visibility = View.GONE
                }
            }
            return
        }
        translatedSubtitles = emptyList()
        applyTranslation()
    }

    /**
     * Back closes what is on top first: the templates panel (its fragment handles the press), then
     * the layer panel. Only when neither is open does it ask whether to leave.
     */
    private fun handleBackPress() {
        val templatesPanel = findViewById<ScrollView>(R.id.templatesPanelContainer)
        val layerControlPanel = findViewById<View>(R.id.layerControlPanelContainer)
        if (templatesPanel.visibility == View.VISIBLE) {
            val fragment = supportFragmentManager.findFragmentById(R.id.templatesFragmentContainer) as? TemplatesFragment
            fragment?.handleBackPress()
        } else if (layerControlPanel.visibility == View.VISIBLE) {
            toggleLayerPanel()
        } else {
            // A job without completion means subtitles are still being generated. Confirming then
            // cancels it, including on the server, before finish.
            val isGenerating = transcriptionJob != null && !isTranscriptionComplete
            val message = if (isGenerating) {
                "Subtitles are still being generated. If you leave now, generation will be cancelled."
            } else {
                "Are you sure you want to exit? Any unsaved changes will be lost."
            }
            AlertDialog.Builder(this)
                .setTitle("Exit?")
                .setMessage(message)
                .setPositiveButton(if (isGenerating) "Stop & Exit" else "Exit") { _, _ ->
                    if (isGenerating) {
                        cancelTranscription()
                    }
                    finish()
                }
                .setNegativeButton("Stay", null)
                .show()
        }
    }

    /**
     * The export path without the upgrade offer, reached from the offer's fallback and from the
     * public startExport(). It checks, in order, for a loaded video, at least one subtitle, the
     * enabled-track filter, the duration limit and storage, then saves and opens the quality
     * dialog.
     */
    private fun proceedWithExport() {
        val uri = videoUri
        if (uri == null) {
            Log.e("VideoEditor", "No video URI available for export")
            Toast.makeText(this, "No video loaded", Toast.LENGTH_SHORT).show()
            return
        }
        Log.d("VideoEditor", "Proceeding with export - Video URI: $uri")
        val subtitleItems = findViewById<TextOverlayView>(R.id.textOverlayView).subtitleItems
        Log.d("VideoEditor", "=== SUBTITLE DATA FROM UI ===")
        Log.d("VideoEditor", "Found ${subtitleItems.size} subtitles from TextOverlayView")
        // With no subtitles, the export stops with a hint to transcribe first.
        if (subtitleItems.isEmpty()) {
            Log.w("VideoEditor", "NO SUBTITLES FOUND! Attempting transcription...")
            Toast.makeText(this, "No subtitles found. Please transcribe audio first.", Toast.LENGTH_LONG).show()
            return
        }
        subtitleItems.forEachIndexed { index, item ->
            Log.d("VideoEditor", "UI Subtitle $index: '${item.text}' -> ${item.startTimeMs}ms to ${item.endTimeMs}ms")
            Log.d("VideoEditor", "  - Position: (${item.position.x}, ${item.position.y})")
            Log.d("VideoEditor", "  - Style: color=${item.style.color}, fontSize=${item.style.fontSize}")
        }
        // Keep only the subtitles of the enabled tracks, as the export without the modal does
        val enabledTracks: Set<Int>? = findViewById<TimelineView>(R.id.timelineView)?.getEnabledTracks()
        var subtitlesForExport: List<SubtitleItem> = subtitleItems
        if (enabledTracks != null) {
            // Track numbers of 0 or less count as track 0, so subtitles on tracks -1, 0 and 1 give
            // existing tracks [0, 1].
            val existingTracks = subtitleItems.map { if (it.track > 0) it.track else 0 }.distinct()
            // A single track with nothing enabled exports that track
            val effectiveEnabledTracks = if (existingTracks.size == 1 && enabledTracks.isEmpty()) setOf(existingTracks.first()) else enabledTracks
            // With enabled tracks {1} and subtitles on tracks 0 and 1, only the track-1 subtitles
            // are exported. With every subtitle on track 0 and nothing enabled, all of them are
            // exported.
            subtitlesForExport = subtitleItems.filter { effectiveEnabledTracks.contains(if (it.track > 0) it.track else 0) }
        }
        Log.d("VideoEditor", "Final subtitle count for export: ${subtitleItems.size}")
        if (subtitleItems.isEmpty()) {
            Log.w("VideoEditor", "Still no subtitles found, proceeding anyway for testing")
        }

        // The limit is compared in milliseconds: 300 seconds in config becomes 300,000 ms, so a
        // 5:01 video (301,000 ms) is refused.
        val videoDuration = player?.duration ?: 0L
        Log.d("VideoEditor", "Video duration: ${videoDuration}ms")
        // Max duration from config is in seconds
        val maxDurationMs = configRepository.maxVideoDurationSeconds * 1000L
        if (videoDuration > maxDurationMs) {
            Toast.makeText(
                this,
                "Video duration (${formatTime(videoDuration)}) exceeds maximum allowed duration (${formatTime(maxDurationMs)})",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // hasEnoughSpace receives the video duration in ms.
        if (!storageChecker!!.hasEnoughSpace(videoDuration)) {
            Toast.makeText(this, "Not enough storage space for export", Toast.LENGTH_LONG).show()
            return
        }
        Log.d("VideoEditor", "Storage space check passed")

        Log.d("VideoEditor", "Saving project before export...")
        // The save is launched asynchronously, so it may still be running while the quality dialog
        // is open.
        saveProject()
        Log.d("VideoEditor", "Showing export quality selection modal")
        // Choosing a quality starts the export with the track-filtered list.
        ExportQualityDialog(this) { quality -> startExport(uri, subtitlesForExport, quality) }.show()
    }

    /**
     * Persists the current subtitles for the loaded video; without a video, nothing is saved.
     */
    fun saveProject() {
        val uri = videoUri ?: return
        // The list is read here on the main thread, and that reference is what the coroutine
        // saves.
        val subtitleItems = findViewById<TextOverlayView>(R.id.textOverlayView).subtitleItems
        lifecycleScope.launch {
            // Goes through the ProjectRepository extension below, which hands the activity, the
            // list and the URI to projectCreationJob.
            projectRepository.saveProject(currentProject, uri, subtitleItems)
        }
    }

    /**
     * Rejects an unsupported extension by closing the editor, keeps read access to the URI where
     * it can, and prepares the player paused.
     */
    fun loadVideo(uri: Uri) {
        Log.d("ExoPlayer", "Loading video: $uri")

        val supportedFormats = configRepository.supportedVideoFormats
        // The extension is whatever follows the last dot of the last path segment, lowercased:
        // "clip.MOV" gives "mov". A segment without a dot, as many content URIs have, gives "" and
        // skips the format check.
        val fileExtension = (uri.lastPathSegment ?: "").substringAfterLast('.', "").lowercase(Locale.ROOT)

        if (fileExtension.isNotEmpty() && !supportedFormats.contains(fileExtension)) {
            Toast.makeText(
                this,
                "Unsupported video format: $fileExtension. Supported formats: ${supportedFormats.joinToString(", ")}",
                Toast.LENGTH_LONG
            ).show()
            // The editor finishes after the toast, as there is nothing to edit.
            finish()
            return
        }

        try {
            // Persisting the grant lets a saved project reopen the URI later. The call throws when
            // the grant isn't persistable; that is logged and ignored.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) {
            Log.w("ExoPlayer", "Could not take persistent URI permission: ${e.message}")
        }

        val mediaItem = MediaItem.fromUri(uri)
        // The player must already exist, as it does in onCreate; while player is null, these three
        // calls do nothing.
        player?.setMediaItem(mediaItem)
        player?.prepare()
        // The video loads paused, and playback starts only from the play controls.
        player?.playWhenReady = false
    }

    /**
     * Starts the 50 ms position loop. Each run reads the player position, pushes it to the seek
     * bar, time display, overlay and timeline, and then reposts itself.
     */
    private fun postPositionUpdate() {
        // The runnable updates the position and posts itself again every POSITION_UPDATE_INTERVAL_MS
        // until cancelPositionUpdate removes it.
        val runnable = Runnable {
            val position = player?.currentPosition ?: 0L
            // Progress is an Int of milliseconds, matching the max set from the duration once the
            // player is ready.
            seekBar?.progress = position.toInt()
            updateTimeDisplay(position)
            textOverlayView?.currentVideoTime = position
            timelineView?.currentTime = position
            // The repost goes through the field, so once cancelPositionUpdate has removed the
            // pending post, the loop stops.
            positionUpdateRunnable?.let { handler.postDelayed(it, POSITION_UPDATE_INTERVAL_MS) }
        }
        positionUpdateRunnable = runnable
        handler.post(runnable)
    }

    /**
     * Removes the loop's pending run. Called when playback stops, from onDestroy and from
     * releaseResources.
     */
    fun cancelPositionUpdate() {
        positionUpdateRunnable?.let { handler.removeCallbacks(it) }
    }

    /**
     * Shows or hides the templates panel with a 300 ms slide and fade. The layer panel is hidden
     * at once, so only one panel is open at a time.
     */
    fun toggleTemplatesPanel() {
        val templatesPanel = findViewById<ScrollView>(R.id.templatesPanelContainer)
        val layerControlPanel = findViewById<View>(R.id.layerControlPanelContainer)
        val playerControls = findViewById<LinearLayout>(R.id.playerControls)
        if (layerControlPanel.visibility == View.VISIBLE) {
            layerControlPanel.visibility = View.GONE
        }

        // Closing slides the panel down by its own height and fades it; the player controls come
        // back only when the animation ends.
        if (templatesPanel.visibility == View.VISIBLE) {
            // Hide templates panel and show player controls
            templatesPanel.animate()
                .translationY(templatesPanel.height.toFloat())
                .alpha(0f)
                .setDuration(300L)
                .withEndAction {
                    templatesPanel.visibility = View.GONE
                    playerControls.visibility = View.VISIBLE
                }
                .start()
        } else {
            // Opening pauses playback and passes the video size to the templates fragment,
            // 1920×1080 while unknown.
            player?.pause()
            lifecycleScope.launch {
                templatesFragment?.setVideoDimensions(videoDimensions ?: Pair(1920, 1080))
            }

            // Show templates panel and hide player controls
            templatesPanel.visibility = View.VISIBLE
            // The panel starts one height below its place, transparent, and animates up into view.
            templatesPanel.translationY = templatesPanel.height.toFloat()
            templatesPanel.alpha = 0f
            playerControls.visibility = View.GONE
            templatesPanel.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(300L)
                .start()
        }
    }

    /**
     * The same slide and fade as the templates panel, for the style panel. Closing it also
     * refreshes the translate button once the panel is gone.
     */
    fun toggleLayerPanel() {
        val layerControlPanel = findViewById<View>(R.id.layerControlPanelContainer)
        val templatesPanel = findViewById<ScrollView>(R.id.templatesPanelContainer)
        val playerControls = findViewById<LinearLayout>(R.id.playerControls)
        if (templatesPanel.visibility == View.VISIBLE) {
            templatesPanel.visibility = View.GONE
        }

        if (layerControlPanel.visibility == View.VISIBLE) {
            // Hide layer panel and show player controls
            layerControlPanel.animate()
                .translationY(layerControlPanel.height.toFloat())
                .alpha(0f)
                .setDuration(300L)
                .withEndAction {
                    layerControlPanel.visibility = View.GONE
                    playerControls.visibility = View.VISIBLE
                    updateTranslateButton()
                }
                .start()
        } else {
            player?.pause()

            // A height of zero with weight 1 makes the panel take the space left in its
            // LinearLayout parent; a parent of any other kind keeps its own params.
            val layoutParams = layerControlPanel.layoutParams as? LinearLayout.LayoutParams
            if (layoutParams != null) {
                layoutParams.height = 0
                layoutParams.weight = 1f
                layerControlPanel.layoutParams = layoutParams
            }

            // Show layer panel and hide player controls
            layerControlPanel.visibility = View.VISIBLE
            layerControlPanel.translationY = layerControlPanel.height.toFloat()
            layerControlPanel.alpha = 0f
            playerControls.visibility = View.GONE
            layerControlPanel.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(300L)
                .start()
        }
    }

    /**
     * Lists the configured languages with the device language first and Auto last. OK transcribes
     * in the chosen language or, when primary subtitles already exist, translates them into it.
     */
    fun showLanguagePicker() {
        val uri = videoUri
        if (uri == null) {
            Toast.makeText(this, "No video loaded", Toast.LENGTH_SHORT).show()
            return
        }
        // The transcription start: records the language, resets completion, marks transcribing and
        // dims the translate button before the job launches.
        val onLanguageSelected: (String?) -> Unit = { languageCode ->
            sourceLanguage = languageCode
            isTranscriptionComplete = false
            isTranscribing = true
            updateTranslateButton()
            startTranscription(languageCode)
        }
        val allLanguages = configRepository.supportedLanguages
        val languageMapping = configRepository.languageNames
        var deviceLanguage: String? = null
        try {
            // If the device-info call fails, the default locale is used below.
            deviceLanguage = deviceInfoProvider.collectDeviceInfo().locale
        } catch (e: Exception) {
        }
        val primaryLanguage: String? = try {
            val locale = deviceLanguage ?: Locale.getDefault().toString()
            // The primary language is the part before the first - or _, lowercased, so "pt-BR" and
            // "pt_BR" both give "pt".
            locale.replace('-', '_').split('_').firstOrNull()?.lowercase(Locale.ROOT)
        } catch (e: Exception) {
            null
        }
        val mutableLanguages = allLanguages.toMutableList()
        // Only a language that is in the configured list moves to the front; a blank or unlisted
        // one leaves the configured order.
        if (primaryLanguage != null && !primaryLanguage.isBlank() && mutableLanguages.contains(primaryLanguage)) {
            mutableLanguages.remove(primaryLanguage)
            mutableLanguages.add(0, primaryLanguage)
        }
        val orderedLanguages = mutableLanguages.toList()

        val languagePickerDialog = Dialog(this)
        languagePickerDialog.setContentView(R.layout.language_picker_dialog)
        languagePickerDialog.setCancelable(true)
        val languageRadioGroup = languagePickerDialog.findViewById<RadioGroup>(R.id.languageRadioGroup)
        val languageSearchEditText = languagePickerDialog.findViewById<EditText>(R.id.languageSearchEditText)
        // The chosen code, null for Auto; row clicks and the change listener keep it current.
        var selectedLanguage: String? = null
        // Each row paired with its radio button, in list order, for the marking and search code.
        val rowsData = ArrayList<Pair<LinearLayout, RadioButton>>()
        var deviceDividerAdded = false
        (orderedLanguages + listOf("auto")).forEachIndexed { index, code ->
            val languageItemLayout =
                layoutInflater.inflate(R.layout.language_picker_item, languageRadioGroup, false) as LinearLayout
            val radioButton = languageItemLayout.findViewById<RadioButton>(R.id.languageRadioButton)
            val languageNameTextView = languageItemLayout.findViewById<TextView>(R.id.languageName)
            // The Auto row carries a null tag, which becomes a null language (detect) on OK.
            if (code == "auto") {
                languageNameTextView.text = "Auto (Detect Language)"
                radioButton.tag = null
                languageItemLayout.tag = null
            } else {
                // Rows show the configured name, or the code itself when no name is mapped.
                languageNameTextView.text = languageMapping[code] ?: code
                radioButton.tag = code
                languageItemLayout.tag = code
            }
            // The radio id is the row's index, so check(0) below selects the first row.
            radioButton.id = index
            // Clicking anywhere on the row checks its button and takes the row's tag as the
            // selection.
            languageItemLayout.setOnClickListener {
                languageRadioGroup.check(radioButton.id)
                selectedLanguage = languageItemLayout.tag as String?
            }
            languageRadioGroup.addView(languageItemLayout)
            rowsData.add(Pair(languageItemLayout, radioButton))
            // Separate the device language from the rest of the list
            if (!deviceDividerAdded && code != "auto" && code == primaryLanguage) {
                // Added right after the device-language row, which is the first row when present,
                // so the divider sets it apart from the rest; at most one is added.
                val divider = View(this)
                // The line is one density-independent pixel high and never below 1 px, with 6 dp
                // margins above and below.
                var height = (resources.displayMetrics.density * 1).toInt()
                if (height < 1) {
                    height = 1
                }
                val params = RadioGroup.LayoutParams(-1, height)
                val density = resources.displayMetrics.density
                val margin = 6f
                params.setMargins(0, (density * margin).toInt(), 0, (resources.displayMetrics.density * margin).toInt())
                divider.layoutParams = params
                divider.setBackgroundColor(Color.parseColor("#22000000"))
                languageRadioGroup.addView(divider)
                deviceDividerAdded = true
            }
        }
        // This runs before the change listener is attached, so selectedLanguage is set here to the
        // checked first row ("Auto" when there are no languages).
        languageRadioGroup.check(0)
        // rowsData[0] always exists, because the Auto row is appended even to an empty list.
        selectedLanguage = rowsData[0].first.tag as String?
        updateLanguageRowStates(rowsData, 0)
        languageSearchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Filters rows by their shown name, case-insensitively, with the query trimmed; an
            // empty query shows every row. The divider isn't in rowsData, so it stays visible.
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim().orEmpty()
                for ((layout, _) in rowsData) {
                    val name = layout.findViewById<TextView>(R.id.languageName).text.toString()
                    layout.visibility =
                        if (query.isEmpty() || name.contains(query, ignoreCase = true)) View.VISIBLE else View.GONE
                }
            }
        })
        // Later selections go through here. The tag of the checked view becomes the selection, and
        // a tag that isn't a String is read as null.
        languageRadioGroup.setOnCheckedChangeListener { group, checkedId ->
            highlightCheckedLanguageRow(rowsData, checkedId)
            selectedLanguage = group.findViewById<View>(checkedId)?.tag as? String
        }
        val cancelButton = languagePickerDialog.findViewById<Button>(R.id.cancelButton)
        val okButton = languagePickerDialog.findViewById<Button>(R.id.okButton)
        cancelButton.setOnClickListener {
            languagePickerDialog.dismiss()
        }
        okButton.setOnClickListener {
            languagePickerDialog.dismiss()
            // hasPrimarySubtitles decides the action. With primary subtitles, the choice (null for
            // Auto) becomes the translation target; without them, it starts transcription.
            if (hasPrimarySubtitles()) translateTo(selectedLanguage) else onLanguageSelected(selectedLanguage)
        }
        languagePickerDialog.show()
        val window = languagePickerDialog.window
        // Sized after show to 90% of the screen width and 80% of its height: 972 × 1728 px on a
        // 1080 × 2160 screen.
        window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            (resources.displayMetrics.heightPixels * 0.8).toInt()
        )
    }

    /**
     * Rebuilds the overlay list as translatedSubtitles followed by every subtitle that is not on
     * track 1 and has no secondary_ id, and gives the same list to the timeline. With no
     * translation, this only removes those items.
     */
    fun applyTranslation() {
        val textOverlay = findViewById<TextOverlayView>(R.id.textOverlayView)
        val originalSubtitles = textOverlay.subtitleItems.filter { it.track != 1 && !it.id.startsWith("secondary_") }
        val combinedSubtitles = translatedSubtitles + originalSubtitles
        textOverlay.subtitleItems = combinedSubtitles
        timelineView?.setSubtitleItems(combinedSubtitles)
        // Only a non-empty translation turns both tracks on, labels track 1 with the target code,
        // and renames the button after the language: its mapped name, or else the code in capitals
        // ("de" becomes "DE" when unmapped).
        if (translatedSubtitles.isNotEmpty()) {
            timelineView?.setTrackEnabled(0, true)
            timelineView?.setTrackEnabled(1, true)
            targetLanguage?.let { language ->
                findViewById<TimelineView>(R.id.timelineView)?.setTrackLabel(1, language)
            }
            translateButton?.let { button ->
                val label = button.findViewById<TextView>(R.id.buttonLabel)
                val languageMapping = configRepository.languageNames
                val language = targetLanguage
                label.text = if (language != null) {
                    languageMapping[language] ?: language.uppercase(Locale.ROOT)
                } else {
                    "Translate"
                }
            }
        }
    }

    /**
     * Runs on every position tick and every seek, so it also refreshes the arriving overlay and
     * redraws the timeline.
     */
    fun updateTimeDisplay(timeMs: Long) {
        findViewById<TextView>(R.id.timeDisplay).text = formatTime(timeMs)
        updateTranscriptionOverlay()
        timelineView?.invalidate()
    }

    /** The transcription's chunk statuses, as the segment-status updates (MultiTaskRunnable) set them. */
    var segmentStatuses: List<TimeSegmentStatus>
        get() = transcriptionSegments
        set(value) { transcriptionSegments = value }

    /**
     * The overlay shows only while a transcription is running and not complete, and only when the
     * playhead sits inside a chunk [start, end) that isn't completed yet.
     */
    private fun updateTranscriptionOverlay() {
        if (!isTranscriptionComplete && isTranscribing) {
            val currentPosition = player?.currentPosition ?: 0L
            for (segment in transcriptionSegments) {
                // Take chunks 0–10,000 ms (done) and 10,000–20,000 ms (pending): at 12,000 the
                // overlay shows; at 5,000, or at exactly 20,000, it is hidden.
                if (currentPosition < segment.startTimeMs || currentPosition >= segment.endTimeMs || segment.isCompleted) {
                    continue
                }
                val overlay = findViewById<View>(R.id.translateOverlay)
                if (overlay == null || overlay.visibility != View.VISIBLE) {
                    overlay?.visibility = View.VISIBLE
                    Log.d("VideoEditor", "SHOWING transcription overlay: 'Subtitles Arriving...'")
                }
                return
            }
            val overlay = findViewById<View>(R.id.translateOverlay)
            if (overlay.visibility == View.VISIBLE) {
                overlay.visibility = View.GONE
                Log.d("VideoEditor", "HIDING transcription overlay")
            }
            return
        }
        // Outside a transcription, the overlay is always hidden.
        val overlay = findViewById<View>(R.id.translateOverlay)
        if (overlay.visibility == View.VISIBLE) {
            overlay.visibility = View.GONE
            Log.d("VideoEditor", "HIDING transcription overlay")
        }
    }

    /**
     * Hidden when translation is off in config. Otherwise the button is enabled at full opacity
     * once transcription is complete or any subtitle exists, and disabled and dimmed to 0.5 before
     * that.
     */
    fun updateTranslateButton() {
        val button = findViewById<LinearLayout>(R.id.timelineGenerateSubtitlesButton)
        val icon = button.findViewById<ImageView>(R.id.buttonIcon)
        val label = button.findViewById<TextView>(R.id.buttonLabel)

        if (!configRepository.isTranslationEnabled) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE

        val hasSubtitles = findViewById<TextOverlayView>(R.id.textOverlayView).subtitleItems.isNotEmpty()
        if (!isTranscriptionComplete && !hasSubtitles) {
            button.isEnabled = false
            button.alpha = 0.5f
            icon.alpha = 0.5f
            label.alpha = 0.5f
        } else {
            button.isEnabled = true
            button.alpha = 1.0f
            icon.alpha = 1.0f
            label.alpha = 1.0f
        }
    }

    /**
     * Wires the editor in order: window and insets, toolbar and export button, back handling, the
     * player, the overlay and timeline listeners, the style and templates fragments, the exporter,
     * and an optional interstitial. The player is built before any video is loaded, since
     * loadVideo needs it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_editor)

        // Enable edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Set status bar color dynamically from theme
        val typedValue = TypedValue()
        // The status bar takes the theme's colorSurfaceBright, and its icons are drawn dark
        // against it.
        theme.resolveAttribute(R.attr.colorSurfaceBright, typedValue, true)
        window.statusBarColor = typedValue.data

        // Dark status bar icons for better contrast
        WindowInsetsControllerCompat(window, findViewById(android.R.id.content)).isAppearanceLightStatusBars = true

        val toolbar = findViewById<MaterialToolbar>(R.id.topBar)
        val layerControlPanel = findViewById<View>(R.id.layerControlPanelContainer)
        val templatesPanel = findViewById<ScrollView>(R.id.templatesPanelContainer)
        // Because content draws edge to edge, the toolbar pads itself by the status bar's height,
        // and the panels and bottom bar by the navigation bar's height. Each listener changes only
        // that one padding side.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, view.paddingBottom)
            insets
        }
        val panelInsetsListener = View.OnApplyWindowInsetsListener { view, insets ->
            val navigationBars = WindowInsetsCompat.toWindowInsetsCompat(insets, view)
                .getInsets(WindowInsetsCompat.Type.navigationBars())
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, navigationBars.bottom)
            insets
        }
        layerControlPanel.setOnApplyWindowInsetsListener(panelInsetsListener)
        templatesPanel.setOnApplyWindowInsetsListener(panelInsetsListener)
        val bottomBar = findViewById<LinearLayout>(R.id.bottomNavigationBar)
        if (bottomBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(bottomBar) { view, insets ->
                val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, navigationBars.bottom)
                insets
            }
        }
        // The checkerboard shows behind the video wherever the video doesn't fill the container.
        findViewById<FrameLayout>(R.id.videoContainer).background = CheckerboardDrawable()

        val topBar = findViewById<MaterialToolbar>(R.id.topBar)
        topBar.setNavigationOnClickListener {
            // The toolbar's navigation icon goes through the same back handling as the system
            // back.
            onBackPressedDispatcher.onBackPressed()
        }

        // Export button as the action view of the export menu item
        val menu = topBar.menu
        // The export menu item gets a custom action view: a MaterialButton with white text and the
        // export icon, 40 dp high, inside a frame with 8 dp of right padding.
        if (menu != null) {
            val exportMenuItem = menu.findItem(R.id.action_export)
            if (exportMenuItem != null) {
                val density = resources.displayMetrics.density
                val iconPadding = (8 * density).toInt()
                val exportButton = MaterialButton(this, null, 0)
                exportButton.text = "Export"
                exportButton.isAllCaps = false
                exportButton.background = getDrawable(R.drawable.export_button_background)
                exportButton.setTextColor(getColor(android.R.color.white))
                val exportIcon = FontAwesomeIcons.renderIcon(exportButton.context, "export", 18, getColor(android.R.color.white))
                if (exportIcon != null) {
                    exportButton.icon = exportIcon
                }
                exportButton.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                exportButton.iconPadding = iconPadding
                exportButton.minimumWidth = 0
                exportButton.minWidth = 0
                val minHeight = (40 * density).toInt()
                exportButton.minimumHeight = minHeight
                exportButton.minHeight = minHeight
                exportButton.insetTop = 0
                exportButton.insetBottom = 0
                exportButton.strokeWidth = 0
                exportButton.gravity = Gravity.CENTER
                // Both this button and the menu item lead to exportVideo.
                exportButton.setOnClickListener { exportVideo() }
                exportButton.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL)
                val container = FrameLayout(this)
                container.setPadding(0, 0, iconPadding, 0)
                container.isClickable = false
                container.isFocusable = false
                container.layoutParams = Toolbar.LayoutParams(-1)
                container.addView(exportButton)
                exportMenuItem.actionView = container
                // The button never moves into the overflow menu.
                exportMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        // Menu clicks reach onOptionsItemSelected, where the export item runs exportVideo.
        topBar.setOnMenuItemClickListener { menuItem -> onOptionsItemSelected(menuItem) }
        // Registered for this lifecycle, so handleBackPress replaces the default finish on back.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        })

        player = ExoPlayer.Builder(this).build()
        val playerViewFound = findViewById<PlayerView>(R.id.playerView)
        playerView = playerViewFound
        playerViewFound?.player = player
        seekBar = findViewById(R.id.seekBar)
        // The built-in controller is off; the play button, seek bar and timeline drive the player
        // instead.
        playerView?.useController = false
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // Once the player is ready, the seek bar's max is the duration in ms, so its
                    // progress maps directly to a position.
                    seekBar?.max = (player?.duration ?: 0L).toInt()
                }
            }
        })

        val overlay = findViewById<TextOverlayView>(R.id.textOverlayView)
        textOverlayView = overlay
        // Tapping subtitle text pauses a playing video.
        overlay?.setOnTextTapped {
            if (player?.isPlaying == true) {
                player?.pause()
            }
        }

        // The bounds flag is applied from the current config, then applied again each time the
        // remote config flow emits, for as long as the activity's scope lives.
        val initialBounds = configRepository.enforceSubtitleBounds
        Log.d("SubtitleBounds", "Initial config value: $initialBounds")
        textOverlayView?.setEnforceSubtitleBounds(initialBounds)

        // Follow config changes for the subtitle bounds
        lifecycleScope.launch {
            configRepository.remoteConfig.collect {
                val enforceBounds = configRepository.enforceSubtitleBounds
                Log.d("SubtitleBounds", "Config changed: $enforceBounds")
                textOverlayView?.setEnforceSubtitleBounds(enforceBounds)
            }
        }

        val videoUriString = intent.getStringExtra("video_uri")
        val projectId = intent.getStringExtra("project_id")
        // A project id takes precedence over a video URI. The project loads in lifecycleScope, and
        // getProject also stores the full load result in loadedProject, which restoreProject then
        // applies.
        if (projectId != null) {
            lifecycleScope.launch {
                val project = projectRepository.getProject(projectId)
                if (project != null) {
                    currentProject = project
                    val uri = Uri.parse(project.videoUri)
                    videoUri = uri
                    loadVideo(uri)
                    loadedProject?.let { restoreProject(it) }
                }
            }
        } else if (videoUriString != null) {
            // A plain URI starts the editor with no project and no subtitles.
            val uri = Uri.parse(videoUriString)
            videoUri = uri
            loadVideo(uri)
        }

        timelineView = findViewById(R.id.timelineView)
        playFab = findViewById(R.id.playFab)
        val addTextButton = findViewById<ImageButton>(R.id.addTextButton)

        // Bottom navigation buttons
        val timelineEditButton = findViewById<LinearLayout>(R.id.timelineEditButton)
        val timelineTemplatesButton = findViewById<LinearLayout>(R.id.timelineTemplatesButton)
        val timelineAddButton = findViewById<LinearLayout>(R.id.timelineAddButton)
        val timelineDeleteButton = findViewById<LinearLayout>(R.id.timelineDeleteButton)
        val timelineTranslateButton = findViewById<LinearLayout>(R.id.timelineGenerateSubtitlesButton)
        val editIcon = timelineEditButton.findViewById<ImageView>(R.id.buttonIcon)
        val editText = timelineEditButton.findViewById<TextView>(R.id.buttonLabel)
        val templatesIcon = timelineTemplatesButton.findViewById<ImageView>(R.id.buttonIcon)
        val templatesText = timelineTemplatesButton.findViewById<TextView>(R.id.buttonLabel)
        val addIcon = timelineAddButton.findViewById<ImageView>(R.id.buttonIcon)
        val addText = timelineAddButton.findViewById<TextView>(R.id.buttonLabel)
        val deleteIcon = timelineDeleteButton.findViewById<ImageView>(R.id.buttonIcon)
        val deleteText = timelineDeleteButton.findViewById<TextView>(R.id.buttonLabel)
        val translateIcon = timelineTranslateButton.findViewById<ImageView>(R.id.buttonIcon)
        val translateText = timelineTranslateButton.findViewById<TextView>(R.id.buttonLabel)
        val currentTimeTextView = findViewById<TextView>(R.id.currentVideoTimeTextView)

        // playFab is bound just above, so the !! holds.
        FontAwesomeIcons.setIcon(playFab!!, "play")
        val volumeIcon = FontAwesomeIcons.renderIcon(this, "volume-high", 24, Color.BLACK)
        if (volumeIcon != null) {
            addTextButton.setImageDrawable(volumeIcon)
        }
        playFab?.setOnClickListener {
            if (player?.isPlaying == true) player?.pause() else player?.play()
        }

        // Speaker button toggles mute
        var isMuted = false
        // The speaker button flips the volume between 0 and 1. The mute flag lives only in this
        // closure and starts at false whenever the activity is created.
        addTextButton.setOnClickListener {
            isMuted = !isMuted
            player?.volume = if (isMuted) 0f else 1f
        }

        val iconTint = getColor(R.color.timeline_icon)
        val pencilIcon = FontAwesomeIcons.renderIcon(this, "pencil", 28, iconTint)
        if (pencilIcon != null) {
            editIcon.setImageDrawable(pencilIcon)
        }
        editText.text = "Edit"
        val adjustIcon = FontAwesomeIcons.renderIcon(this, "adjust", 28, iconTint)
        if (adjustIcon != null) {
            templatesIcon.setImageDrawable(adjustIcon)
        }
        templatesText.text = "Templates"
        val plusIcon = FontAwesomeIcons.renderIcon(this, "plus", 28, iconTint)
        if (plusIcon != null) {
            addIcon.setImageDrawable(plusIcon)
        }
        addText.text = "Add"
        val trashIcon = FontAwesomeIcons.renderIcon(this, "trash", 28, iconTint)
        if (trashIcon != null) {
            deleteIcon.setImageDrawable(trashIcon)
        }
        deleteText.text = "Delete"

        timelineEditButton.setOnClickListener { toggleLayerPanel() }
        timelineTemplatesButton.setOnClickListener { toggleTemplatesPanel() }
        timelineAddButton.setOnClickListener { addSubtitle() }
        // Delete goes through selectSubtitleAtPlayhead, so with nothing at the playhead it seeks
        // to the nearest subtitle and deletes that one.
        timelineDeleteButton.setOnClickListener {
            val selected = selectSubtitleAtPlayhead()
            if (selected != null) {
                textOverlayView?.subtitleManager?.removeItem(selected.id)
            }
        }

        val translateDrawable = FontAwesomeIcons.renderIcon(this, "translate", 28, getColor(R.color.timeline_icon))
        if (translateDrawable != null) {
            translateIcon.setImageDrawable(translateDrawable)
        }
        translateText.text = "Translate"
        // The translate button opens the picker, which decides between transcribing and
        // translating.
        timelineTranslateButton.setOnClickListener { showLanguagePicker() }
        translateButton = timelineTranslateButton
        updateTranslateButton()

        // Scrubbing the timeline seeks the player and moves the time display and the overlay to
        // the new time.
        timelineView?.setOnTimeChanged { timeMs ->
            player?.seekTo(timeMs)
            updateTimeDisplay(timeMs)
            textOverlayView?.currentVideoTime = timeMs
        }
        // Toggling a track syncs the overlay's track states again, so a hidden track disappears
        // from the preview.
        timelineView?.setOnTrackEnabledChanged { _, _ ->
            syncOverlayTracks()
            textOverlayView?.invalidate()
        }
        // Only user drags seek. Progress set by the position loop is ignored here, which keeps the
        // loop from seeking the player.
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val timeMs = progress.toLong()
                    player?.seekTo(timeMs)
                    updateTimeDisplay(timeMs)
                    textOverlayView?.currentVideoTime = timeMs
                    timelineView?.setCurrentTime(timeMs)
                }
            }

            // The player pauses for the drag and remembers whether to resume.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isUserSeeking = true
                wasPlayingBeforeSeek = player?.isPlaying == true
                player?.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isUserSeeking = false
                if (wasPlayingBeforeSeek) {
                    player?.play()
                }
            }
        })
        // Dragging a handle retimes the selected subtitle, then seeks to the timeline's current
        // time, which setOnTextTimingChanged passes as the third value.
        timelineView?.setOnTextTimingChanged { startMs, endMs, playheadTime ->
            val retimed = textOverlayView?.subtitleItems?.find { it.id == timelineView?.selectedSubtitleId }
            if (retimed != null) textOverlayView?.updateSubtitleItem(retimed.id, retimed.copy(startTimeMs = startMs, endTimeMs = endMs))
            player?.seekTo(playheadTime)
            updateTimeDisplay(playheadTime)
            textOverlayView?.currentVideoTime = playheadTime
        }
        timelineView?.setOnHandleDragStateChanged { _ ->
            textOverlayView?.invalidate()
        }
        timelineView?.setOnSubtitleSelected { subtitleId ->
            textOverlayView?.selectSubtitle(subtitleId)
        }
        // Playback starting begins the position loop and stopping ends it; the current time label
        // is refreshed either way.
        player?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) postPositionUpdate() else cancelPositionUpdate()
                currentTimeTextView.text = formatTime(player?.currentPosition ?: 0L)
            }
        })
        // The helpers keep the play icon, the timeline's duration, the video size and the
        // transcription prompt in step with the player.
        player?.addListener(PlayerStateListener(this, currentTimeTextView))
        player?.addListener(VideoEditorPlayerListener(this))

        // The style panel fragment; its callbacks reach back into this activity.
        val layerControlFragment = TextStyleFragment()
        // Each live style change is stored as primaryStyle and applied to the selected subtitle
        // only.
        layerControlFragment.onStyleChanged = { style: TextStyle ->
            primaryStyle = style
            applyLayerStyle(style, toAll = false)
            textOverlayView?.invalidate()
        }
        layerControlFragment.onDialogClosed = { toggleLayerPanel() }

        val overlayForTracks = findViewById<TextOverlayView>(R.id.textOverlayView)
        val timelineForTracks = findViewById<TimelineView>(R.id.timelineView)
        // Both views run in multi-subtitle mode, and the timeline shows at most two tracks: the
        // source language on track 0 and the target on track 1.
        overlayForTracks.setMultiSubtitleMode(true)
        timelineForTracks.setMultiSubtitleMode(true)
        timelineForTracks.setMaxVisibleSubtitleTracks(2)
        val source = sourceLanguage
        if (source != null) {
            timelineForTracks.setTrackLabel(0, source)
        }
        val target = targetLanguage
        if (target != null) {
            timelineForTracks.setTrackLabel(1, target)
        }
        val overlayForManager = findViewById<TextOverlayView>(R.id.textOverlayView)
        val timelineForManager = findViewById<TimelineView>(R.id.timelineView)
        // Every list change in the manager goes to the timeline, so both views show one list.
        overlayForManager.subtitleManager.listener = { items ->
            timelineForManager.setSubtitleItems(items)
            // Items added or deleted through the manager show on the paused preview at once.
            overlayForManager.invalidate()
        }
        // A selection change in the overlay updates the timeline's highlight, the style panel's
        // target and the translate button.
        findViewById<TextOverlayView>(R.id.textOverlayView).subtitleManager.selectionChangeListener = { item ->
            timelineForManager.selectedSubtitleId = item?.id
            timelineForManager.invalidate()
            layerControlFragment.setSelectedSubtitle(item)
            updateTranslateButton()
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.layerControlFragmentContainer, layerControlFragment)
            .commit()
        // A language chosen in the style panel translates the primary subtitles into it.
        layerControlFragment.onTranslateRequested = { language: String ->
            targetLanguage = language
            startTranslation()
        }
        layerControlFragment.onAddSubtitle = { addSubtitle() }
        layerControlFragment.onSelectAtPlayhead = { selectSubtitleAtPlayhead() }
        // The panel's apply dialog: Apply to All styles the selected subtitle's track, Apply Once
        // keeps the edit on the selected subtitle; both save the project.
        layerControlFragment.onPositionChanged = { style: TextStyle -> applyLayerStyle(style, toAll = true); saveProject() }
        layerControlFragment.onTextInputDone = { saveProject() }

        // The templates fragment gets the video size up front; toggleTemplatesPanel passes it
        // again each time the panel opens.
        templatesFragment = TemplatesFragment()
        val dimensions = videoDimensions ?: Pair(1920, 1080)
        templatesFragment?.setVideoDimensions(dimensions)
        // Preview session state: the style from before the first preview, and the latest previewed
        // style. Both are cleared when a template is applied, when the preview is cancelled and
        // when the panel closes.
        var styleBeforePreview: TextStyle? = null
        var previewStyle: TextStyle? = null
        val fragment = templatesFragment
        // Only the first preview of a session records the style to return to.
        fragment?.onTemplatePreview = { style: TextStyle ->
            if (styleBeforePreview == null) {
                styleBeforePreview = primaryStyle
            }
            previewStyle = style
            TemplateApplyCallback(this, templateOriginalStyle, templateOriginalId, 0).invoke(style)
            textOverlayView?.invalidate()
        }
        // An applied template sets primaryStyle to the previewed style when there is one, then
        // saves.
        fragment?.onTemplateApplied = { style: TextStyle ->
            primaryStyle = previewStyle ?: style
            TemplateApplyCallback(this, templateOriginalStyle, templateOriginalId, 1).invoke(style)
            styleBeforePreview = null
            previewStyle = null
            saveProject()
        }
        // Cancelling restores primaryStyle, restores the subtitle's earlier style through
        // RevertTemplateAction, and redraws.
        fragment?.onPreviewCancelled = {
            primaryStyle = styleBeforePreview ?: primaryStyle
            RevertTemplateAction(this, templateOriginalStyle, templateOriginalId, 1).invoke()
            styleBeforePreview = null
            previewStyle = null
            textOverlayView?.invalidate()
        }
        fragment?.onClosed = {
            // A previewed template is kept and saved as the panel closes.
            if (templateOriginalStyle.element != null) {
                RevertTemplateAction(this, templateOriginalStyle, templateOriginalId, 0).invoke()
                saveProject()
            }
            styleBeforePreview = null
            previewStyle = null
            toggleTemplatesPanel()
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.templatesFragmentContainer, templatesFragment!!)
            .commit()

        // The exporter and the storage checker are created last; both export paths need them.
        videoExporter = VideoExporter(this)
        storageChecker = StorageChecker(this, 7)

        // Check for interstitial ad on project load
        try {
            // An interstitial shows only when the launching intent asks for one and an ad is
            // ready; errors are logged and the editor opens anyway.
            if (intent.getBooleanExtra("show_interstitial_ad", false) && appLovinAdManager.isInterstitialReady()) {
                Log.d("VideoEditorActivity", "Showing interstitial ad on project load")
                lifecycleScope.launch {
                    appLovinAdManager.showInterstitial(this@VideoEditorActivity)
                }
            }
        } catch (e: Exception) {
            Log.e("VideoEditorActivity", "Error checking for interstitial ad", e)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.video_editor_menu, menu)
        return true
    }

    /**
     * Stops the position loop, releases the player, cancels a running export transformer and
     * dismisses its dialog, and cancels transcription, which also asks the server to stop a job
     * still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelPositionUpdate()
        player?.release()
        val exporter = videoExporter
        if (exporter != null) {
            exporter.transformer?.cancel()
            exporter.transformer = null
        }
        exportProgressDialog?.dismiss()
        cancelTranscription()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The export item is handled here for both the toolbar listener and the options menu;
        // other items go to the default handling.
        return if (item.itemId == R.id.action_export) {
            exportVideo()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Adds a subtitle lasting 3 seconds at the overlay's current time: 12,500 ms gives
     * 12,500–15,500 ms.
     */
    fun addSubtitle() {
        val overlay = findViewById<TextOverlayView>(R.id.textOverlayView)
        val currentTime = player?.currentPosition ?: 0L
        // The start comes from the overlay's time, while the toast shows the player's position;
        // they agree whenever the position loop or a seek has just updated the overlay.
        val startTime = overlay.currentVideoTime
        val manager = overlay.subtitleManager
        val style = TextStyle("New Subtitle", 6.0f, Color.WHITE, Color.BLACK, 2.0f)
        val newItem = SubtitleItem(
            text = "New Subtitle",
            style = style,
            startTimeMs = startTime,
            endTimeMs = startTime + 3000L // 3 seconds duration
        )
        // Only a valid item is added. notifyListChanged then sends the new list to the timeline
        // through the manager's listener.
        if (newItem.isValid()) {
            manager.items.add(newItem)
            manager.notifyListChanged()
        }
        manager.selectSubtitle(newItem.id)
        Toast.makeText(this, "Added subtitle at ${formatTime(currentTime)}", Toast.LENGTH_SHORT).show()
    }

    private fun cancelTranscription() {
        // The server cancel must run first, because it checks isTranscribing and
        // isTranscriptionComplete, which the lines below reset.
        cancelTranscriptionOnServer()
        transcriptionJob?.cancel(null)
        transcriptionJob = null
        isTranscriptionComplete = true // Mark as finished so editor can proceed
        isTranscribing = false
        updateTranslateButton()
        // runOnUiThread runs the block at once on the main thread and posts it from any other
        // thread.
        runOnUiThread {
            findViewById<View>(R.id.translateOverlay)?.visibility = View.GONE
        }
        Log.d("VideoEditor", "Transcription cancelled and state cleaned up")
    }

    /**
     * Chooses the subtitle to act on and selects it in the overlay and the timeline: the current
     * selection if the playhead is inside it, else the first subtitle covering the playhead, else
     * the nearest one, seeking to its start.
     */
    private fun selectSubtitleAtPlayhead(): SubtitleItem? {
        val overlay = findViewById<TextOverlayView>(R.id.textOverlayView)
        val subtitles = overlay.subtitleItems
        val currentTime = player?.currentPosition ?: 0L
        val currentSelected = overlay.selectedSubtitleItem

        // The subtitle to select and, when it is not at the playhead, the time to seek to
        val target: Pair<SubtitleItem?, Long?> = if (subtitles.isEmpty()) {
            Pair(null, null)
        } else if (currentSelected == null || currentTime < currentSelected.startTimeMs || currentTime >= currentSelected.endTimeMs) {
            // The start is inclusive and the end exclusive: a subtitle spanning 0–3,000 ms covers
            // 2,999 but not 3,000.
            val atPlayhead = subtitles.firstOrNull { currentTime >= it.startTimeMs && currentTime < it.endTimeMs }
            if (atPlayhead != null) {
                Pair(atPlayhead, null)
            } else {
                // The distance is 0 inside a subtitle, else the gap to its nearer edge, and ties
                // keep the earlier item. With the playhead at 8,000 and subtitles at 0–3,000 and
                // 10,000–12,000, the gaps are 5,000 and 2,000, so the second is chosen and the
                // player seeks to 10,000.
                val closestSubtitle = subtitles.minByOrNull { subtitle ->
                    when {
                        currentTime < subtitle.startTimeMs -> subtitle.startTimeMs - currentTime
                        currentTime > subtitle.endTimeMs -> currentTime - subtitle.endTimeMs
                        else -> 0L
                    }
                }
                if (closestSubtitle != null) Pair(closestSubtitle, closestSubtitle.startTimeMs) else Pair(null, null)
            }
        } else {
            Pair(currentSelected, null)
        }

        val selection = target.first
        val seekTime = target.second
        // The selection is mirrored on the timeline, and a seek moves the player, time display,
        // overlay and timeline together.
        if (selection != null) {
            overlay.selectSubtitle(selection.id)
            timelineView?.let { timeline ->
                timeline.selectedSubtitleId = selection.id
                timeline.invalidate()
            }
            if (seekTime != null) {
                player?.seekTo(seekTime)
                updateTimeDisplay(seekTime)
                overlay.currentVideoTime = seekTime
                timelineView?.setCurrentTime(seekTime)
                Log.d("SubtitleSelection", "Seeked to time: ${seekTime}ms for subtitle: ${selection.text}")
            }
            Log.d("SubtitleSelection", "Selected subtitle via helper: ${selection.text}")
            return selection
        }

        var selectedItem = overlay.selectedSubtitleItem
        if (selectedItem == null) {
            val item = subtitles.filter { it.isActiveAt(currentTime) }.firstOrNull() ?: subtitles.firstOrNull()
            if (item != null) {
                overlay.selectSubtitle(item.id)
                timelineView?.let { timeline ->
                    timeline.selectedSubtitleId = item.id
                    timeline.invalidate()
                }
                if (!item.isActiveAt(currentTime)) {
                    player?.seekTo(item.startTimeMs)
                    updateTimeDisplay(item.startTimeMs)
                    overlay.currentVideoTime = item.startTimeMs
                    timelineView?.setCurrentTime(item.startTimeMs)
                    Log.d("SubtitleSelection", "Seeked to subtitle start time: ${item.startTimeMs}ms")
                }
                Log.d("SubtitleSelection", "Auto-selected subtitle: ${item.text}")
                selectedItem = item
            }
        }
        return selectedItem
    }

    /**
     * The export entry point for the button, the menu and the helpers. It pauses playback and
     * decides whether to show the upgrade offer; without the offer, it runs the same checks as
     * proceedWithExport before the quality dialog.
     */
    fun exportVideo() {
        Log.d("VideoEditor", "=== EXPORT BUTTON CLICKED ===")
        if (player?.isPlaying == true) {
            player?.pause()
        }

        // The offer needs the freeExport ad trigger enabled and its showUpgradeBefore set.
        val freeExportTrigger: AdTriggerConfig = configRepository.remoteConfig.value.ads.triggers.freeExport
        val adManager = appLovinAdManager
        val showUpgradeModal = adManager.isTriggerEnabled(
            "freeExport",
            adManager.configRepository.remoteConfig.value.ads
        ) && freeExportTrigger.showUpgradeBefore

        Log.d(
            "VideoEditor",
            "AppLovin freeExport trigger - enabled: ${freeExportTrigger.enabled}, showUpgradeBefore: ${freeExportTrigger.showUpgradeBefore}, userTier: ${subscriptionManager.subscriptionState.value.tier}"
        )
        Log.d("VideoEditor", "Should show export upgrade modal: $showUpgradeModal")

        // Paid plans skip the upgrade modal; without billing the modal is shown by default
        val shouldShowModal = if (!showUpgradeModal) {
            false
        } else {
            // With the trigger on and billing configured, tier PRO or UNLIMITED skips the offer
            // and any other tier gets it. With billing not configured, the offer shows whatever
            // the tier.
            val isRevenueCatConfigured = subscriptionManager.revenueCat.isConfigured.value
            Log.d("VideoEditor", "RevenueCat configured: $isRevenueCatConfigured")
            if (!isRevenueCatConfigured) {
                Log.d("VideoEditor", "Billing store not available, showing modal by default")
                true
            } else {
                val userTier = subscriptionManager.subscriptionState.value.tier
                val isNotPaid = userTier != SubscriptionTier.PRO && userTier != SubscriptionTier.UNLIMITED
                Log.d("VideoEditor", "Current subscription tier: ${userTier.id}, isNotPaidPlan: $isNotPaid")
                isNotPaid
            }
        }
        Log.d("VideoEditor", "Should show upgrade modal: $shouldShowModal")

        // The modal path continues through proceedWithExport, which filters by enabled track as
        // the path below does.
        if (shouldShowModal) {
            Log.d("VideoEditor", "Showing upgrade modal before export")
            Log.d("VideoEditor", "Showing export upgrade modal with AppLovin integration")
            try {
                val featureConfig: FeatureConfig = configRepository.remoteConfig.value.features
                // The Continue Free label follows the ad state: ready, loading, or neither.
                val continueFreeText = if (appLovinAdManager.isInterstitialReady()) {
                    "Continue Free (Watch Ad)"
                } else if (appLovinAdManager.isLoadingInterstitial.value) {
                    "Continue Free (Loading Ad...)"
                } else {
                    "Continue Free"
                }
                // Built by the file-level ExportUpgradeDialog; Upgrade opens the paywall through
                // showPaywallForExport.
                ExportUpgradeDialog(
                    this,
                    featureConfig.upgradeModalTitle,
                    featureConfig.upgradeModalMessage,
                    continueFreeText,
                    { proceedWithExport() },
                    { showPaywallForExport() }
                ).show()
            } catch (e: Exception) {
                // If the offer can't be shown, the export goes on without it.
                Log.e("VideoEditor", "Error showing export upgrade modal", e)
                proceedWithExport()
            }
            return
        }
        Log.d("VideoEditor", "Skipping upgrade modal, proceeding with normal export")

        // From here on, the steps mirror proceedWithExport.
        val uri = videoUri
        if (uri == null) {
            Log.e("VideoEditor", "No video URI available")
            Toast.makeText(this, "No video loaded", Toast.LENGTH_SHORT).show()
            return
        }
        Log.d("VideoEditor", "Video URI: $uri")

        val subtitleItems = findViewById<TextOverlayView>(R.id.textOverlayView).subtitleItems
        Log.d("VideoEditor", "=== SUBTITLE DATA FROM UI ===")
        Log.d("VideoEditor", "Found ${subtitleItems.size} subtitles from TextOverlayView")
        if (subtitleItems.isEmpty()) {
            Log.w("VideoEditor", "NO SUBTITLES FOUND! Attempting transcription...")
            Toast.makeText(this, "No subtitles found. Please transcribe audio first.", Toast.LENGTH_LONG).show()
            return
        }
        subtitleItems.forEachIndexed { index, item ->
            Log.d("VideoEditor", "UI Subtitle $index: '${item.text}' -> ${item.startTimeMs}ms to ${item.endTimeMs}ms")
            Log.d("VideoEditor", "  - Position: (${item.position.x}, ${item.position.y})")
            Log.d("VideoEditor", "  - Style: color=${item.style.color}, fontSize=${item.style.fontSize}")
        }

        // Keep only the subtitles of the enabled tracks
        val enabledTracks: Set<Int>? = findViewById<TimelineView>(R.id.timelineView)?.getEnabledTracks()
        var subtitlesForExport: List<SubtitleItem> = subtitleItems
        if (enabledTracks != null) {
            val existingTracks = subtitleItems.map { subtitle ->
                if (subtitle.track > 0) subtitle.track else 0
            }.distinct()
            // A single track with nothing enabled exports that track
            val effectiveEnabledTracks = if (existingTracks.size == 1 && enabledTracks.isEmpty()) {
                setOf(existingTracks.first())
            } else {
                enabledTracks
            }
            // A track of 0 or below counts as track 0. With two tracks present and no track
            // enabled, the filtered list is empty and the checks below still run.
            subtitlesForExport = subtitleItems.filter { subtitle ->
                effectiveEnabledTracks.contains(if (subtitle.track > 0) subtitle.track else 0)
            }
        }

        Log.d("VideoEditor", "Final subtitle count for export: ${subtitlesForExport.size}")
        // An empty filtered list is logged and the export continues.
        if (subtitlesForExport.isEmpty()) {
            Log.w("VideoEditor", "Still no subtitles found, proceeding anyway for testing")
        }

        val videoDuration = player?.duration ?: 0L
        Log.d("VideoEditor", "Video duration: ${videoDuration}ms")
        // Max duration from config is in seconds
        val maxDurationMs = configRepository.maxVideoDurationSeconds * 1000L
        if (videoDuration > maxDurationMs) {
            Toast.makeText(
                this,
                "Video duration (${formatTime(videoDuration)}) exceeds maximum allowed duration (${formatTime(maxDurationMs)})",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if (!storageChecker!!.hasEnoughSpace(videoDuration)) {
            Toast.makeText(this, "Not enough storage space for export", Toast.LENGTH_LONG).show()
            return
        }
        Log.d("VideoEditor", "Storage space check passed")

        Log.d("VideoEditor", "Saving project before export...")
        saveProject()
        Log.d("VideoEditor", "Showing export quality selection modal")
        // Choosing a quality starts the export with the filtered list.
        ExportQualityDialog(this) { quality -> startExport(uri, subtitlesForExport, quality) }.show()
    }

    /** The saved state of the project being edited, as loaded by getProject. */
    private var loadedProject: ProjectLoadResult? = null

    /**
     * Applies a loaded project: the language, the subtitles on both views, saved track states and
     * labels, the thumbnail load, and completion. Completion is true when subtitles exist, which
     * enables the translate button.
     */
    private fun restoreProject(result: ProjectLoadResult) {
        val overlay = findViewById<TextOverlayView>(R.id.textOverlayView)
        val timeline = findViewById<TimelineView>(R.id.timelineView)
        // A blank saved language keeps the current sourceLanguage.
        if (result.primaryLanguage.isNotBlank()) sourceLanguage = result.primaryLanguage
        overlay.setSubtitleItems(result.subtitles)
        timeline.setSubtitleItems(result.subtitles)
        // Empty track states or labels leave the views' defaults in place.
        if (result.trackStates.isNotEmpty()) {
            timeline.setTrackStates(result.trackStates)
            overlay.setTrackEnabledStates(result.trackStates)
        }
        if (result.trackLabels.isNotEmpty()) timeline.setTrackLabels(result.trackLabels)
        lifecycleScope.launch { ProjectThumbnailLoader(this@VideoEditorActivity).load() }
        isTranscriptionComplete = result.subtitles.isNotEmpty()
        updateTranslateButton()
    }

    // The names this activity calls on the repository: a project is loaded with its saved state,
    // and saved with its subtitles, track states and labels (created on the first save).
    private suspend fun ProjectRepository.getProject(projectId: String): Project? =
        loadProject(projectId)?.also { loadedProject = it }?.project

    // Saved by ProjectCreationJob: the open project (currentProject), else a new one for the video.
    private suspend fun ProjectRepository.saveProject(project: Project?, uri: Uri, subtitles: List<SubtitleItem>) =
        projectCreationJob(this@VideoEditorActivity, subtitles, uri)

    // RevenueCat's state as the subscription manager sees it: the same manager this activity holds.
    private val SubscriptionManager.revenueCat: RevenueCatManager
        get() = revenueCatManager

    // Members the player helpers (PlayerStateListener, VideoEditorPlayerListener) use.
    var cachedDuration: Long = 0L

    /** Playing or paused, the editor's controls stay in place. */
    fun showControls() {}
    fun hideControls() {}

    /** Set once the editor has asked for the transcription language of a video with no subtitles. */
    var hasPrompted: Boolean = false
    var pendingSubtitle: SubtitleItem? = null

    // The names the style panel's and the templates' helpers use on this editor.
    @JvmField var isScrubbing = false
    /**
     * Read and written by the style and template helpers; updateTemplateButtons shows defaultStyle
     * as the highlighted template.
     */
    var currentStyle: TextStyle? = null
    var defaultStyle: TextStyle? = null
    /**
     * Shared by reference with TemplateApplyCallback and RevertTemplateAction, which keep the
     * style and id to return to in them. onClosed treats a non-null style as a preview to keep.
     */
    private val templateOriginalStyle = Ref.ObjectRef<TextStyle?>()
    private val templateOriginalId = Ref.ObjectRef<String?>()


    /**
     * Like the seek bar's start of touch: remembers whether to resume, then pauses.
     */
    fun pauseForSeek() {
        wasPlayingBeforeSeek = player?.isPlaying == true
        player?.pause()
    }

    fun resumePlayback() {
        player?.play()
    }

    /**
     * The same as exportVideo, upgrade offer included.
     */
    fun saveExport() = exportVideo()

    /**
     * Runs migrateLegacyStyle for callers outside this class.
     */
    fun upgradeTemplateStyle(style: TextStyle): TextStyle = migrateLegacyStyle(style)

    /**
     * Only redraws the preview.
     */
    fun refreshKaraokeButtons() {
        textOverlayView?.invalidate()
    }

    /** The templates panel marks the template last applied to all. */
    fun updateTemplateButtons() {
        templatesFragment?.highlightedStyle = defaultStyle
    }

    /**
     * The style panel's style on the selected subtitle, or with [toAll] on every subtitle of the
     * selected one's track (every subtitle when none is selected); each keeps its own text.
     */
    private fun applyLayerStyle(style: TextStyle, toAll: Boolean) {
        // Without an overlay nothing changes; in single mode, having no selection also changes
        // nothing.
        val overlay = textOverlayView ?: return
        val selected = overlay.selectedSubtitleItem
        // The targets are the selection alone; with toAll and no selection, every subtitle; with
        // toAll and a selection, every subtitle on the selection's track. A selection on track 1
        // with toAll restyles every track-1 item and leaves track 0 alone.
        val targets = when {
            !toAll -> listOfNotNull(selected)
            selected == null -> overlay.subtitleItems
            else -> overlay.subtitleItems.filter { it.track == selected.track }
        }
        for (item in targets) {
            // Only the selected subtitle takes the panel's text; the others keep their own, and
            // each copied style's text is set to match its item.
            val text = if (item.id == selected?.id) style.text else item.text
            // Each item gets its own PointF built from the style's position, so items never share
            // one mutable point.
            overlay.updateSubtitleItem(item.id, item.copy(
                text = text, style = style.copy(text = text), position = PointF(style.position.x, style.position.y),
                hasBackground = style.hasBackground, backgroundColor = style.backgroundColor,
                backgroundOpacity = style.backgroundOpacity, backgroundPadding = style.backgroundPadding,
                cornerRadius = style.cornerRadius,
            ))
        }
    }

    /** Redraws the preview and the timeline (delayedEditorRefresh runs it after a short wait). */
    fun refreshEditor() {
        textOverlayView?.invalidate()
        timelineView?.invalidate()
    }

    // Transcription, started by the language picker's OK: transcribeVideo extracts the audio and
    // runs TranscriptionService; the subtitles appear as they arrive, TranscriptionCompleteTask
    // finishes, and the project is saved with them.
    /** The running transcription's job id (VideoEditorCallback kind 2), which leaving cancels on the server. */
    var transcriptionJobId: String? = null
    /**
     * Set when the server cancel is sent for a job.
     */
    var transcriptionCancelled: Boolean = false
    var hasSubtitles: Boolean = false
    /**
     * Start time of the running transcription, used for the elapsed seconds shown on completion.
     */
    private var transcriptionStartMs = 0L
    /**
     * Request headers for the transcription calls come from the translation service.
     */
    val apiHeaderProvider: RequestHeaders get() = translationService.headerProvider

    private fun startTranscription(language: String?) {
        // Nothing starts without a video; the loading card is shown from here until the
        // transcription finishes.
        val uri = videoUri ?: return
        val card = findViewById<View>(R.id.translationLoadingCard)
        val status = findViewById<TextView>(R.id.loadingText)
        card.visibility = View.VISIBLE
        status.text = "Preparing Video..."
        transcriptionStartMs = System.currentTimeMillis()
        // The job is kept so back, exit and destroy can cancel it. The timeline and overlay !!
        // need onCreate to have run.
        transcriptionJob = lifecycleScope.launch {
            transcribeVideo(this@VideoEditorActivity, uri, language, status, card, timelineView!!, textOverlayView!!)
        }
    }

    /**
     * Completes a transcription: TranscriptionCompleteTask gets the result, whether segments
     * streamed in, the views and the elapsed time. Then the arriving overlay is cleared, and a
     * successful result is saved.
     */
    fun onTranscriptionFinished(result: TranscriptionResult, segments: List<SubtitleItem>) {
        val streamed = Ref.BooleanRef().apply { element = segments.isNotEmpty() }
        // Whole seconds, rounded down: 95,400 ms gives "95s".
        val seconds = (System.currentTimeMillis() - transcriptionStartMs) / 1000
        TranscriptionCompleteTask(result, streamed, textOverlayView!!, this, segments, findViewById(R.id.loadingText),
            findViewById(R.id.translationLoadingCard), "${seconds}s").run()
        isTranscribing = false
        updateTranscriptionOverlay()
        if (result.success) saveProject()
    }

    /** The 10-second chunk statuses of the running transcription, for the "Subtitles Arriving…" overlay. */
    fun updateSegmentProgress(statuses: List<TimeSegmentStatus>) {
        transcriptionSegments = statuses
        updateTranscriptionOverlay()
    }

    /**
     * Syncs the overlay's tracks from the timeline again, then redraws both views.
     */
    fun refreshTrackViews() {
        syncOverlayTracks()
        refreshEditor()
    }

    /** The timeline's track states on the overlay, which shows only the tracks listed on; the timeline shows a track it has no entry for. */
    private fun syncOverlayTracks() {
        val overlay = textOverlayView ?: return
        // Every track that has a subtitle starts enabled, then the timeline's map overrides it,
        // since the right side of + wins. Items on tracks 0, 1 and 2 with a timeline map of
        // {1=false} give {0=true, 1=false, 2=true}.
        timelineView?.let { overlay.setTrackEnabledStates(overlay.subtitleItems.associate { item -> item.track to true } + it.getEnabledTrackMap()) }
    }
    /**
     * Clears the transcribing flag and hides the overlay, without saving.
     */
    fun notifyTranscriptionComplete() {
        isTranscribing = false
        updateTranscriptionOverlay()
    }

    /** Best effort: the backend stops the job whose id it gave, once the job is left running. */
    private fun cancelTranscriptionOnServer() {
        val jobId = transcriptionJobId
        // Only a running, incomplete job with an id is cancelled. The id is then cleared, so a job
        // is cancelled at most once.
        if (!isTranscribing || isTranscriptionComplete || jobId == null) return
        transcriptionCancelled = true
        transcriptionJobId = null
        // GlobalScope keeps the request going after the activity is destroyed, when lifecycleScope
        // is already cancelled; onDestroy reaches here through cancelTranscription.
        GlobalScope.launch(Dispatchers.IO) { CancelTranscribeCoroutine(this@VideoEditorActivity, jobId).run() }
    }

    // The names the project and editor helpers (ProjectCreationJob, ProjectLoadCoroutine,
    // ProjectTapCoroutine, InsetsPaddingListener, ExitConfirmListener) use for this editor's state.
    var keyboardOffset: Int = 0

    // EditorClickListener's names for the editor's bottom-bar actions, panels and picker.
    fun getSubtitleForStyling(): SubtitleItem? = textOverlayView?.selectedSubtitleItem ?: selectSubtitleAtPlayhead()
    /**
     * The same as exportVideo.
     */
    fun exportSubtitles() = exportVideo()
    /**
     * Deletes only an existing selection, without the playhead lookup that the bottom-bar Delete
     * uses.
     */
    fun deleteSelectedSubtitle() {
        textOverlayView?.selectedSubtitleItem?.let { textOverlayView?.subtitleManager?.removeItem(it.id) }
    }
    /** This editor's player listener starts and stops the position updates with playback. */
    fun startProgressUpdates() {}
    fun stopProgressUpdates() {}

    /** Transcribes the video in [languageCode] (null: detect), as the picker's OK does. */
    fun generateSubtitles(languageCode: String?) {
        // Does the same as the picker's onLanguageSelected.
        sourceLanguage = languageCode
        isTranscriptionComplete = false
        isTranscribing = true
        updateTranslateButton()
        startTranscription(languageCode)
    }

    /** Stops position updates and lets go of the player before the editor closes. */
    fun releaseResources() {
        // Setting player to null turns later player?. calls, including onDestroy's release, into
        // no-ops.
        cancelPositionUpdate()
        player?.release()
        player = null
    }

    // Translation: the picker opened by Translate over existing subtitles translates them instead.
    private fun hasPrimarySubtitles(): Boolean =
        textOverlayView?.subtitleItems?.any { it.track == 0 && !it.id.startsWith("secondary_") } == true

    /**
     * Sets the target and runs startTranslation; a null target clears the translated track.
     */
    private fun translateTo(language: String?) {
        targetLanguage = language
        startTranslation()
    }

    // The names DialogClickListener and VideoEditorAction (app.ui2) use on this editor.
    /** The exit dialog's confirm: a running generation is cancelled before the editor closes. */
    fun confirmPendingAction() {
        // A running generation is cancelled, on the server too, before the editor closes.
        if (transcriptionJob != null && !isTranscriptionComplete) cancelTranscription()
        finish()
    }
    val contentView: View get() = findViewById(android.R.id.content)
    /**
     * Both apply primaryStyle again and save; with no primaryStyle yet, they only save.
     */
    fun applyStyleToAll() { primaryStyle?.let { applyLayerStyle(it, toAll = true) }; saveProject() }
    fun applyStyleToCurrent() { primaryStyle?.let { applyLayerStyle(it, toAll = false) }; saveProject() }
    fun clearSelection() { textOverlayView?.selectSubtitle(null) }
    /**
     * Opens the paywall, the offer's Upgrade action.
     */
    fun upgradeFromExport() = showPaywallForExport()

    companion object {
        // Period of the position loop: 50 ms, about 20 updates per second.
        private const val POSITION_UPDATE_INTERVAL_MS = 50L

        /** Marks the checked row of a language list: its divider shows and it is fully opaque. */
        @JvmStatic
        fun updateLanguageSelection(rows: List<Pair<LinearLayout, RadioButton>>, checkedId: Int) {
            // Static form of the row marking for callers without an instance; a row without a
            // divider view skips the divider step.
            for ((row, button) in rows) {
                row.findViewById<View>(R.id.radioButtonDivider)?.visibility = if (button.id == checkedId) View.VISIBLE else View.GONE
                row.alpha = if (button.id == checkedId) 1.0f else 0.8f
            }
        }

        /** The editor's mm:ss time format. */
        fun formatTime(timeMs: Long): String = String.format("%02d:%02d", timeMs / 60000 % 60, timeMs / 1000 % 60)
    }
}

// The names this activity calls on its collaborators and views.
private val RemoteConfig.ads get() = appLovin
/**
 * The one-line adapters here forward a name used in this file to its collaborator's member.
 * setTrackEnabled and the callback setters below add small logic of their own.
 */
private val AppLovinConfig.triggers get() = adTriggers
private val FeatureConfig.upgradeModalTitle get() = exportUpgradeModalTitle
private val FeatureConfig.upgradeModalMessage get() = exportUpgradeModalDescription
private val RevenueCatManager.isConfigured get() = isConfiguredFlow
private val SubscriptionTier.id: String get() = label
private fun RevenueCatManager.showPaywall(activity: android.app.Activity) = presentPaywall(activity)
private fun AppLovinAdManager.isInterstitialReady() = isAdReady()
private val AppLovinAdManager.isLoadingInterstitial get() = isLoadingAd
private fun AppLovinAdManager.isTriggerEnabled(trigger: String, config: AppLovinConfig) = shouldShowAd(trigger, config)
private suspend fun AppLovinAdManager.showInterstitial(activity: VideoEditorActivity) = projectTapCoroutine(activity)
private fun TimelineView.setOnTimeChanged(listener: (Long) -> Unit) { onTimeChanged = listener }
/**
 * The timeline's three-argument callback is narrowed to the track and its enabled state, dropping
 * the map.
 */
private fun TimelineView.setOnTrackEnabledChanged(listener: (Int, Boolean) -> Unit) {
    onTrackEnabledChanged = { track, enabled, _ -> listener(track, enabled) }
}
private fun TimelineView.setOnTextTimingChanged(listener: (Long, Long, Long) -> Unit) {
    // The playhead value is read from the timeline when the callback fires, not when it is set.
    onTextTimingChanged = { start, end -> listener(start, end, currentTime) }
}
private fun TimelineView.setOnHandleDragStateChanged(listener: (Boolean) -> Unit) { onHandleDragStateChanged = listener }
private fun TimelineView.setOnSubtitleSelected(listener: (String) -> Unit) { onSubtitleSelected = listener }
private fun TimelineView.setCurrentTime(timeMs: Long) { currentTime = timeMs }
private fun TimelineView.setMultiSubtitleMode(enabled: Boolean) { multiSubtitleMode = enabled }
/**
 * Merges one entry into the track map, then fires the change callback itself with the new map, so
 * the overlay sync runs as it does for a user toggle.
 */
private fun TimelineView.setTrackEnabled(track: Int, enabled: Boolean) {
    setTrackStates(getEnabledTrackMap() + (track to enabled))
    onTrackEnabledChanged?.invoke(track, enabled, getEnabledTrackMap())
}
private fun TextOverlayView.setOnTextTapped(listener: () -> Unit) { onTextTapped = listener }
private fun TextOverlayView.setEnforceSubtitleBounds(enforce: Boolean) { enforceSubtitleBounds = enforce }
private fun TextOverlayView.setMultiSubtitleMode(enabled: Boolean) { multiSubtitleMode = enabled }

// The export offer as the editor builds it, in PromoDialog's order (upgrade first): Upgrade opens
// the paywall; Continue Free goes through the ad to the export, which startExport begins.
private fun ExportUpgradeDialog(
    activity: VideoEditorActivity, title: String, message: String, continueFreeText: String,
    @Suppress("UNUSED_PARAMETER") onContinueFree: () -> Unit, onUpgrade: () -> Unit
): PromoDialog {
    // lateinit lets the click lambdas refer to the dialog being built; they run only on clicks,
    // after the assignment.
    lateinit var dialog: PromoDialog
    // Each action dismisses first; Upgrade then calls onUpgrade, and Continue Free calls
    // continueFreeExport on the activity.
    dialog = PromoDialog(activity, title, message, continueFreeText,
        primaryAction = { dialog.dismiss(); onUpgrade() }, secondaryAction = { dialog.dismiss(); activity.continueFreeExport() })
    return dialog
}

// Progress dialog as the export code here builds it: cancelling also stops the running exporter.
private fun ExportProgressDialog(context: android.content.Context, onCancel: () -> Unit, onCancelExporter: () -> Unit?, onRetry: () -> Unit): ExportProgressDialog {
    lateinit var progressDialog: ExportProgressDialog
    // Cancel runs the editor's flag and wake release, then stops the exporter, then dismisses;
    // retry is always enabled.
    progressDialog = ExportProgressDialog(context, onCancel = { onCancel(); onCancelExporter(); progressDialog.dismiss() }, onRetry = onRetry, onRetryEnabled = { true })
    return progressDialog
}
