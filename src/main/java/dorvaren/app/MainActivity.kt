/*
 * Runs the home screen: a list of saved projects, a button that opens a system video picker,
 * toolbar items whose visibility depends on remote config and subscription tier, and a debug speed
 * dial. Dependencies are injected when the context becomes available, so onCreate can use them
 * once super.onCreate has run. onCreate builds the views, hands the list to a loading coroutine,
 * and starts config and subscription coroutines that run side by side. onResume refreshes the
 * subscription each time the screen returns. The companion's static helpers build dialogs and
 * update the premium and help items for callers that hold only the activity.
 */
package dorvaren.app

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import app.ui2.AppLovinAdManager
import app.ui2.FontAwesomeIcons
import app.ui2.MainActivityInjector
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import app.ui2.LoadProjectsCoroutine
import app.ui2.MainActivityAction
import app.ui2.MainActivityHandler
import app.ui2.SubscriptionRefresher
import app.ui2.MainContent
import app.ui2.ConfigUpdatesJob
import app.ui2.SubscriptionUpdatesJob
import app.ui2.Project
import app.ui2.ProjectActionHandler
import app.ui2.ProjectRepository
import app.ui2.RevenueCatManager
import app.ui2.SubscriptionManager
import app.ui2.VideoDurationCheck
import app.ui2.waitForAd
import app.ui2.Plan
import app.ui2.VideoListAdapter
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import dorvaren.app.config.ConfigRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import app.export.VideoExporter
import ui.TypewriterRunnable

/**
 * Implements GeneratedComponentManager itself, so code that holds only this activity can reach its
 * component through generatedComponent().
 */
@AndroidEntryPoint
class MainActivity : AppCompatActivity(), GeneratedComponentManager<Any> {
    
    @Inject
    lateinit var projectRepository: ProjectRepository
    
    @Inject
    lateinit var configRepository: ConfigRepository
    
    @Inject
    lateinit var subscriptionManager: SubscriptionManager
    
    @Inject
    lateinit var revenueCatManager: RevenueCatManager
    
    @Inject
    lateinit var appLovinAdManager: AppLovinAdManager
    
    private lateinit var projectAdapter: VideoListAdapter
    /**
     * Public and nullable, and nothing in this class assigns it, so it stays null until outside
     * code sets it.
     */
    var currentProject: Project? = null
    /**
     * Created in onCreate, so videoDurationChecker throws until onCreate has reached that
     * assignment.
     */
    private lateinit var videoExporter: VideoExporter
    
    /** The name the add-video code uses for the duration reader. */
    val videoDurationChecker get() = videoExporter

    /** The activity's Hilt component; the paywall dialog fragment's component is built from it. */
    private val componentManager by lazy { ActivityComponentManager(this) }

    /**
     * The first call creates the lazy manager, and later calls reuse it. The init listener makes
     * that first call during injection.
     */
    override fun generatedComponent(): Any = componentManager.generatedComponent()

    init {
        // ComponentActivity dispatches context-available listeners at the start of super.onCreate,
        // so the fields are injected before the rest of onCreate reads them.
        addOnContextAvailableListener { (generatedComponent() as MainActivityInjector).injectMainActivity(this) }
    }

    // SAF launcher using OpenDocument
    private val openDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
        MainActivityHandler(this, 0)
    )

    // GetContent launcher used as fallback for selecting video files
    private val getContentLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent(),
        MainActivityHandler(this, 1)
    )
    
    fun launchVideoPicker() {
        // Try OpenDocument first (uses Storage Access Framework)
        val mimeTypes = arrayOf(
            "video/mp4",
            "video/x-msvideo",
            "video/quicktime",
            "video/x-matroska",
            "video/3gpp",
            "video/webm"
        )
        
        try {
            // OpenDocument takes an array of MIME types, and its result goes to the handler built
            // with 0.
            openDocumentLauncher.launch(mimeTypes)
        } catch (e: android.content.ActivityNotFoundException) {
            // Fallback to GetContent if OpenDocument doesn't work
            Log.w("MainActivity", "OpenDocument failed, trying GetContent fallback", e)
            try {
                getContentLauncher.launch("video/*")
            } catch (e2: android.content.ActivityNotFoundException) {
                // Last resort: try with wildcard MIME type
                Log.w("MainActivity", "GetContent with video/* failed, trying wildcard fallback", e2)
                try {
                    getContentLauncher.launch("*/*")
                } catch (e3: android.content.ActivityNotFoundException) {
                    Log.e("MainActivity", "All video picker methods failed", e3)
                    // Show error dialog to user
                    com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                        .setTitle("Cannot Open File Picker")
                        .setMessage("Unable to open a file picker on this device. Please try using a different file manager app or contact support.")
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
        }
    }
    
    /**
     * Only the id goes into the intent, under the key project_id; the Project object itself is not
     * passed.
     */
    fun openVideoEditor(project: Project) {
        val intent = Intent(this, VideoEditorActivity::class.java).apply {
            putExtra("project_id", project.id)
        }
        startActivity(intent)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val insetViews = listOf(findViewById<View>(R.id.rv_saved_videos))
        // Content now draws under the system bars, which is why the insets listener below pads the
        // list.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Status bar colour taken from a theme attribute
        val typedValue = TypedValue()
        // With resolveRefs true, references are followed, so data holds the final colour value
        // when the attribute resolves to a colour.
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true)
        window.statusBarColor = typedValue.data
        // true asks for dark status bar icons, which suit a light bar background.
        WindowInsetsControllerCompat(window, findViewById<View>(android.R.id.content)).isAppearanceLightStatusBars = true

        // Apply system bar insets to the listed views
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)) { _, insets ->
            val bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // Only bottom padding changes, and it is set to the system bar height. For example, a
            // 48 px navigation bar gives the list 48 px of bottom padding so its last rows can
            // scroll clear of the bar. The insets are returned unconsumed so other views still get
            // them.
            insetViews.forEach { it.updatePadding(bottom = bottomInset) }
            insets
        }

        // Set before anything can ask for videoDurationChecker, which throws while this lateinit
        // is unset.
        videoExporter = VideoExporter(this, 6)
        
        val content = findViewById<ViewGroup>(android.R.id.content)
        val composeView = ComposeView(this)
        composeView.setContent {
            MainContent(this@MainActivity)
        }
        // Added after setContentView, so the Compose view is the last child of the content root
        // and draws above the inflated layout.
        content.addView(composeView)
        
        // Setup FAB
        val fabAddVideo = findViewById<FloatingActionButton>(R.id.fab_add_video)
        // setIcon reports whether the icon font was applied; false falls back to the bundled
        // drawable.
        if (!FontAwesomeIcons.setIcon(fabAddVideo, "plus")) {
            fabAddVideo.setImageResource(R.drawable.ic_add_video)
        }
        
        fabAddVideo.setOnClickListener {
            // Launch Storage Access Framework to select video files
            launchVideoPicker()
        }

        // Fade in FAB on start
        val fabAnim = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.fade_in)
        fabAddVideo.startAnimation(fabAnim)
        
        // Setup RecyclerView
        val rvSaved = findViewById<RecyclerView>(R.id.rv_saved_videos)
        val tvEmptyState = findViewById<TextView>(R.id.tv_savedEmptyState)
        
        // The three ProjectActionHandler callbacks are told apart only by the integer passed with
        // this activity.
        projectAdapter = VideoListAdapter(
            onItemClick = ProjectActionHandler(this, 0),
            onThumbnailMissing = ProjectActionHandler(this, 1),
            onItemLongClick = ProjectActionHandler(this, 2),
            onAddClick = MainActivityAction(this, 0)
        )
        rvSaved.layoutManager = LinearLayoutManager(this)
        // The adapter is attached before the loading coroutine is launched, so the list already
        // has it when the coroutine runs. The coroutine also gets the empty-state view.
        rvSaved.adapter = projectAdapter
        
        // Load projects
        lifecycleScope.launch {
            // Launched in lifecycleScope, so the load is cancelled if the activity is destroyed
            // first.
            LoadProjectsCoroutine(this@MainActivity, rvSaved, tvEmptyState).run()
        }

        // Set icon for Saved Videos title
        run {
            val tvSavedVideos = findViewById<TextView>(R.id.tv_saved_videos)
            val color = tvSavedVideos.currentTextColor
            // Drawn in the title's current text colour so icon and text match. A null result
            // leaves the title's drawables unchanged.
            val chevron = FontAwesomeIcons.renderIcon(tvSavedVideos.context, "photo-film", 20, color)
            if (chevron != null) {
                // Relative order is start, top, end, bottom. Only the start drawable (index 0) is
                // replaced; the other three are passed back as they were.
                val drawables = tvSavedVideos.compoundDrawablesRelative
                tvSavedVideos.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    chevron,
                    drawables[1],
                    drawables[2],
                    drawables[3]
                )
                // Converts 8 dp to pixels. At density 2.75 this is 22 px, and at density 1.5 it is
                // 12 px; toInt drops any fraction.
                tvSavedVideos.compoundDrawablePadding = (8 * resources.displayMetrics.density).toInt()
            }
        }

        // Conditionally show help icon based on config
        run {
            val toolbarLocal = findViewById<MaterialToolbar>(R.id.toolbar)
            // findItem returns null when the menu has no such item, and in that case the help item
            // is left alone.
            val helpItemLocal = toolbarLocal.menu.findItem(R.id.action_help)
            if (helpItemLocal != null) {
                // Visibility follows the config flag, and the icon is set only when the item is
                // shown.
                val enabled = configRepository.shouldShowHelpIcon()
                helpItemLocal.isVisible = enabled
                if (enabled) {
                    val helpIcon = FontAwesomeIcons.renderIcon(
                        this,
                        "circle-question",
                        20,
                        ContextCompat.getColor(this, android.R.color.darker_gray)
                    )
                    if (helpIcon != null) {
                        helpItemLocal.icon = helpIcon
                    } else {
                        helpItemLocal.setIcon(android.R.drawable.ic_menu_help)
                    }
                }
            }
        }
        
        // Conditionally show premium crown menu item (showCrownInEmptyState && subscription == FREE)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Same toolbar id as above, this time typed as the base Toolbar.
        val premiumItem = toolbar.menu.findItem(R.id.action_premium)
        if (premiumItem != null) {
            // Shows the item only when the flag is true and the tier is FREE; a true flag with any
            // other tier hides it. It reads the subscription state once, so a later tier change
            // needs another call. The companion's updatePremiumMenuItem applies the same rule.
            fun updatePremiumMenuItem(flagValue: Boolean) {
                val subscriptionState = subscriptionManager.subscriptionState.value
                val isFreeTier = subscriptionState.tier == Plan.FREE
                val shouldShow = flagValue && isFreeTier
                premiumItem.isVisible = shouldShow
                if (shouldShow) {
                    val crownIcon = FontAwesomeIcons.renderIcon(
                        this,
                        "crown",
                        20,
                        ContextCompat.getColor(this, android.R.color.holo_orange_light)
                    )
                    if (crownIcon != null) {
                        premiumItem.icon = crownIcon
                    } else {
                        premiumItem.setIcon(R.drawable.ic_crown)
                    }
                }
            }
            val flag = configRepository.shouldShowCrownInEmptyState()
            updatePremiumMenuItem(flagValue = flag)
            
            // The toolbar's item click listener is set only inside this branch, so it is never set
            // when the menu lacks the premium item.
            toolbar.setOnMenuItemClickListener(MainActivityHandler(this, 2))
        }

        // Speed dial (debug) in MainActivity for dev actions
        val speedDial = findViewById<SpeedDialView>(R.id.speedDial)
        // The speed dial is shown for debuggable builds, or for any build when debug menu is
        // enabled.
        val isDebugBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val flag1Enabled = configRepository.isDebugMenuEnabled()
        // The speed dial is hidden only when both checks are false; either one alone keeps it
        // visible.
        if (!isDebugBuild && !flag1Enabled) {
            speedDial.visibility = View.GONE
        } else {
            speedDial.visibility = View.VISIBLE
        val iconColor = android.graphics.Color.WHITE
        val wrenchIcon = FontAwesomeIcons.renderIcon(this, "wrench", 22, iconColor)
        if (wrenchIcon != null) {
            // The same icon is used for closed and opened, so the main button keeps its look when
            // expanded.
            speedDial.setMainFabClosedDrawable(wrenchIcon)
            speedDial.setMainFabOpenedDrawable(wrenchIcon)
        }

        // generateViewId returns ids that do not clash with resource ids. Both ids go to the
        // listener so it can tell which action was picked.
        val actionReset = View.generateViewId()
        val actionShowTier = View.generateViewId()

        speedDial.addActionItem(
            SpeedDialActionItem.Builder(actionReset, R.drawable.ic_crown)
                .setLabel("Reset subscription & video count")
                .setContentDescription("Reset subscription & video count")
                .create()
        )

        speedDial.addActionItem(
            SpeedDialActionItem.Builder(actionShowTier, R.drawable.ic_crown)
                .setLabel("Show subscription info")
                .setContentDescription("Show subscription info")
                .create()
        )

            speedDial.setOnActionSelectedListener(
                app.ui2.DebugActionListener(actionReset, this, speedDial, actionShowTier)
            )
        }
        
        // The config and subscription update jobs are separate coroutines. Neither waits for the other to
        // complete.
        lifecycleScope.launch {
            // This job and the one below both run in lifecycleScope and end when the activity is
            // destroyed.
            ConfigUpdatesJob(this@MainActivity).run()
        }
        
        lifecycleScope.launch {
            SubscriptionUpdatesJob(this@MainActivity).run()
        }
        
        // Start typewriter effect for app title
        try {
            val tvAppName = findViewById<TextView>(R.id.tv_app_name)
            val appName = tvAppName.text.toString()
            // Any exception while reading the flag counts as false, so the title animation still
            // runs.
            val flag2Enabled = try { configRepository.shouldShowWelcomeScreen() } catch (_: Exception) { false }
            if (flag2Enabled) {
                android.util.Log.d("MainActivity", "Welcome screen enabled; skipping app title animation")
            } else {
                // An empty title would give the typewriter nothing to type, so the animation is
                // skipped and a warning logged.
                if (appName.isNotEmpty()) {
                    typeText(tvAppName, appName)
                } else {
                    Log.w("MainActivity", "App name text is empty, skipping animation")
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error setting up app name animation", e)
        }
        
        
        // Initialize AppLovin ads
        try {
            // A failure is only logged, so the screen stays usable without ads.
            appLovinAdManager.initialize()
            android.util.Log.d("MainActivity", "AppLovin ads initialized")
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to initialize AppLovin ads", e)
        }
        
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // Runs on every resume, including the first one right after onCreate.
            SubscriptionRefresher(this@MainActivity).refresh()
        }
    }
    
    /** A picked video: its duration is checked, then the editor opens on it. */
    suspend fun processSelectedUri(uri: Uri) = VideoDurationCheck(this, uri).run()

    /** The picker again, from the processing-failed and create-project dialogs' positive button. */
    fun onDialogConfirmed() = launchVideoPicker()

    /**
     * Resolves to the companion's two-argument overload, not to itself, because this member takes
     * one argument.
     */
    fun showProcessingFailedDialog(error: String) = showProcessingFailedDialog(this, error)

    /**
     * This member calls its arguments duration and limit, while the companion calls them start and
     * end time. Both values are only formatted for display.
     */
    fun showTimeDialog(durationSeconds: Long, maxSeconds: Long) = showTimeDialog(this, durationSeconds, maxSeconds)

    /** "Continue free" on the project-tap promo: on to the project, with the ad if one is ready. */
    fun proceedWithProjectTap(project: Project) = app.ui2.AdActionLambda(this, project, 2)()

    /**
     * Suspends in the caller's coroutine while waitForAd does its work with this activity and the
     * project.
     */
    suspend fun waitForAdThenOpen(project: Project) = waitForAd(this, project)

    companion object {
        // Passes the activity to the subscription manager, which opens its subscription options.
        @JvmStatic
        fun openOfferWall(activity: MainActivity) = activity.subscriptionManager.openSubscriptionOptions(activity)

        @JvmStatic
        fun showTimeDialog(activity: MainActivity, startTime: Long, endTime: Long) {
            // Inflated with a null parent because the dialog supplies its own frame, so the root's
            // layout params are not applied.
            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_time_input, null)
            
            // Both values are seconds and go through formatDuration, so 90 shows as 1:30.
            dialogView.findViewById<TextView>(R.id.tv_start_time).text = formatDuration(startTime)
            dialogView.findViewById<TextView>(R.id.tv_end_time).text = formatDuration(endTime)
            
            val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                .setView(dialogView)
                .create()
            
            // A transparent window background lets only the inflated layout's own background show.
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            
            dialogView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                dialog.dismiss()
            }
            
            // OK only dismisses, the same as Cancel; neither button passes any value back.
            dialogView.findViewById<Button>(R.id.btn_ok).setOnClickListener {
                dialog.dismiss()
            }
            
            dialog.show()
        }
        
        @JvmStatic
        fun showProcessingFailedDialog(activity: MainActivity, error: String) {
            // Checked in order and case-insensitively. "Could not determine duration" matches the
            // first branch. "Unsupported format" matches the second. "duration format error" lacks
            // "determine", so it also lands in the second. Anything else is shown verbatim in the
            // third.
            val message = when {
                error.contains("duration", ignoreCase = true) && error.contains("determine", ignoreCase = true) -> {
                    "Unable to determine video duration. The video file may be corrupted or in an unsupported format.\n\nWould you like to try a different video?"
                }
                error.contains("format", ignoreCase = true) -> {
                    "The video format is not supported. Please try a different video file.\n\nWould you like to try a different video?"
                }
                else -> {
                    "Failed to process video: $error\n\nWould you like to try a different video?"
                }
            }
            
            // The positive button reopens the picker, and the negative one does nothing beyond the
            // default dismiss.
            com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                .setTitle("Video Processing Failed")
                .setMessage(message)
                .setPositiveButton("Try Different Video") { _, _ ->
                    activity.launchVideoPicker()
                }
                .setNegativeButton("Cancel") { _, _ ->
                    // Dialog will be dismissed automatically
                }
                .show()
        }
        
        @JvmStatic
        fun showCreateProjectDialog(activity: MainActivity) {
            // Choose Video goes straight to launchVideoPicker; the dialog only explains the step.
            com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                .setTitle("Create New Project")
                .setMessage("Select a video file to create a new project")
                .setPositiveButton("Choose Video") { _, _ ->
                    activity.launchVideoPicker()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        @JvmStatic
        fun updatePremiumMenuItem(activity: MainActivity, flagValue: Boolean) {
            // Looks up the toolbar and item on each call; a missing item makes the call do
            // nothing.
            val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
            val premiumItem = toolbar.menu.findItem(R.id.action_premium)
            premiumItem?.let { item ->
                val subscriptionState = activity.subscriptionManager.subscriptionState.value
                val isFreeTier = subscriptionState.tier == Plan.FREE
                // Same rule as the local helper in onCreate: a true flag and the FREE tier are
                // both needed to show the item.
                val shouldShow = flagValue && isFreeTier
                item.isVisible = shouldShow
                if (shouldShow) {
                    val crownIcon = FontAwesomeIcons.renderIcon(
                        activity as Context,
                        "crown",
                        20,
                        androidx.core.content.ContextCompat.getColor(activity, android.R.color.holo_orange_light)
                    )
                    if (crownIcon != null) {
                        item.icon = crownIcon
                    } else {
                        item.setIcon(R.drawable.ic_crown)
                    }
                }
            }
        }

        @JvmStatic
        fun updateHelpMenuItem(activity: MainActivity, enabled: Boolean) {
            val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
            val helpItem = toolbar.menu.findItem(R.id.action_help)
            helpItem?.let { item ->
                item.isVisible = enabled
                // The icon is only set when the item is enabled; a hidden item keeps whatever icon
                // it had.
                if (enabled) {
                    val helpIcon = FontAwesomeIcons.renderIcon(
                        activity as Context,
                        "circle-question",
                        20,
                        androidx.core.content.ContextCompat.getColor(activity, android.R.color.darker_gray)
                    )
                    if (helpIcon != null) {
                        item.icon = helpIcon
                    } else {
                        item.setIcon(android.R.drawable.ic_menu_help)
                    }
                }
            }
        }
        
        @JvmStatic
        fun formatDuration(durationSeconds: Long): String {
            // Works in whole seconds. For 3725: hours 1, minutes 2, seconds 5, giving "1:02:05".
            // For 125: hours 0, giving "2:05". Minutes are zero-padded only when hours are shown.
            val hours = durationSeconds / 3600
            val minutes = (durationSeconds % 3600) / 60
            val seconds = durationSeconds % 60
            return if (hours > 0) {
                String.format("%d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format("%d:%02d", minutes, seconds)
            }
        }
        
        @JvmStatic
        fun typeText(textView: TextView, text: String) {
            try {
                // Cleared first so the typing starts from an empty view.
                textView.text = ""
                // The IntRef starts at 0 and is handed to the runnable as a mutable position it
                // can change between runs.
                val index = Ref.IntRef()
                // post queues the first step on the view's message queue, so it runs later on the
                // UI thread and not inside this call.
                textView.post(
                    TypewriterRunnable(index, text, textView, 6)
                )
            } catch (e: Exception) {
                Log.e("MainActivity", "Error starting typewriter effect", e)
            }
        }
    }
}
