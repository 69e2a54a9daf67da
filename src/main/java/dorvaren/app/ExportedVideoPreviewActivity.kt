/*
 * Full-screen preview of an exported video. It reads a "video_uri" or "video_path" extra, resolves
 * it to a Uri and, for a content Uri, checks that it can be opened. It then plays the video on
 * loop in an ExoPlayer bound to the PlayerView. Any failure replaces the player area with an error
 * text, and the next and edit buttons are configured either way. The player follows the activity
 * lifecycle: it is paused in onPause, played in onResume and released in onDestroy.
 * ExportedVideoPreviewListener reports playback errors through showMessage.
 */
package dorvaren.app

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.sentry.android.core.SentryLogcatAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import java.io.File
import java.io.InputStream
import java.util.WeakHashMap
import app.ui2.ExportedVideoPreviewListener
import app.ui2.FontAwesomeIcons
import app.ui2.OverlayAnimator
import app.ui2.PreviewNavigationClickListener
import app.ui2.WindowInsetsHandler

public class ExportedVideoPreviewActivity : AppCompatActivity() {
    /**
     * These views are assigned in onCreate after setContentView; reading them earlier throws.
     */
    public lateinit var playerView: PlayerView
    public lateinit var fabNext: FloatingActionButton
    public lateinit var fabEdit: FloatingActionButton
    public lateinit var overlayContainer: LinearLayout
    /**
     * The player stays null when setup fails or after onDestroy, which is why every lifecycle call
     * goes through ?.
     */
    public var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup system UI for full screen video player
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        // With decor fitting disabled, the system no longer pads the content, so insets must be
        // applied per view, as done for the title below.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Ensure proper status bar appearance based on theme
        val typedValue = android.util.TypedValue()
        // With resolveRefs true, typedValue.data holds the resolved value, which is used directly
        // as the colour.
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true)
        window.statusBarColor = typedValue.data

        // Configure system UI appearance with the insets controller for this API level
        val activityWindow: Window = window
        val contentView = findViewById<View>(android.R.id.content)
        // Dark status bar icons, through the controller WindowCompat picks for this API level.
        WindowCompat.getInsetsController(activityWindow, contentView).isAppearanceLightStatusBars = true

        // The layout must be set before any of the findViewById calls that follow.
        setContentView(R.layout.activity_exported_video_preview)

        // Initialize UI components
        playerView = findViewById(R.id.video_player_view)
        fabNext = findViewById(R.id.next_button)
        fabEdit = findViewById(R.id.edit_button)
        overlayContainer = findViewById(R.id.overlay_container)

        val titleView = findViewById<TextView>(R.id.preview_title)

        // The title gets window insets through this listener, since the content is laid out edge
        // to edge.
        ViewCompat.setOnApplyWindowInsetsListener(titleView, WindowInsetsHandler(1))

        // Get video URI or path from intent
        val videoUriString = intent.getStringExtra("video_uri")
        // When both extras are present, the URI string wins and the path is ignored.
        val videoPath = intent.getStringExtra("video_path")

        Log.d("ExportedVideoPreview", "Setting up video player with URI: $videoUriString, Path: $videoPath")

        // Setup Media3 ExoPlayer; on failure an error message is shown and the buttons are still set up
        run setup@{
            // Because return@setup leaves only the labelled block, the button setup after it still
            // runs.
            if (videoUriString == null && videoPath == null) {
                SentryLogcatAdapter.e("ExportedVideoPreview", "No video URI or path provided")
                showErrorMessage("No video provided")
                return@setup
            }

            // The expression yields null for a missing file or for any exception, so both cases
            // share the single check below.
            val videoUri = try {
                if (videoUriString != null) {
                    val uri = Uri.parse(videoUriString)
                    Log.d("ExportedVideoPreview", "Parsed URI: $uri")

                    // Take persistent permission for content URIs
                    if (uri.scheme == "content") {
                        try {
                            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            // This throws a SecurityException when the granting app did not allow
                            // a persistable grant; that is logged and playback continues on
                            // whatever temporary grant the intent carried.
                            contentResolver.takePersistableUriPermission(uri, flags)
                            Log.d("ExportedVideoPreview", "Took persistent permission for content URI")
                        } catch (e: Exception) {
                            SentryLogcatAdapter.w("ExportedVideoPreview", "Could not take persistent permission: ${e.message}")
                        }
                    }
                    uri
                } else {
                    // videoPath cannot be null here, because the both-null case returned above.
                    val file = File(videoPath!!)
                    if (file.exists()) {
                        Log.d("ExportedVideoPreview", "File exists: ${file.absolutePath}")
                        Uri.fromFile(file)
                    } else {
                        SentryLogcatAdapter.w("ExportedVideoPreview", "File does not exist: ${file.absolutePath}")
                        null
                    }
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.e("ExportedVideoPreview", "Error parsing URI: ${e.message}")
                null
            }

            if (videoUri == null) {
                SentryLogcatAdapter.e("ExportedVideoPreview", "Failed to create valid URI")
                showErrorMessage("Unable to load video\nPlease check the file path")
                return@setup
            }

            Log.d("ExportedVideoPreview", "Creating player with URI: $videoUri")

            // Validate URI accessibility
            try {
                // Only content Uris are probed; file Uris go straight to the player.
                if (videoUri.scheme == "content") {
                    // Opening and closing a stream confirms read access before a player is built,
                    // turning a denied or missing URI into a visible message.
                    val inputStream: InputStream? = contentResolver.openInputStream(videoUri)
                    if (inputStream == null) {
                        SentryLogcatAdapter.e("ExportedVideoPreview", "Cannot open input stream for URI: $videoUri")
                        showErrorMessage("Cannot access video file")
                        return@setup
                    }
                    inputStream.close()
                    Log.d("ExportedVideoPreview", "URI is accessible")
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.e("ExportedVideoPreview", "Error checking URI accessibility: ${e.message}")
                showErrorMessage("Cannot access video file: ${e.message}")
                return@setup
            }

            // playWhenReady starts playback as soon as preparation finishes, and REPEAT_MODE_ALL
            // loops the single item forever.
            player = ExoPlayer.Builder(this).build().apply {
                val mediaItem = MediaItem.Builder()
                    .setUri(videoUri)
                    .build()

                setMediaItem(mediaItem)
                prepare()
                playWhenReady = true
                repeatMode = Player.REPEAT_MODE_ALL
            }
            playerView.player = player
            player?.addListener(ExportedVideoPreviewListener(this))
        }

        // Set the button icons when they could be rendered
        val nextIcon: BitmapDrawable? = FontAwesomeIcons.renderIcon(this, "arrow-right", 24, Color.WHITE)
        if (nextIcon != null) {
            fabNext.setImageDrawable(nextIcon)
        }
        // Both buttons share one listener class and differ only in the integer passed, 0 here and
        // 1 for edit.
        fabNext.setOnClickListener(PreviewNavigationClickListener(this, 0))

        val editIcon: BitmapDrawable? = FontAwesomeIcons.renderIcon(this, "pencil", 24, Color.WHITE)
        if (editIcon != null) {
            fabEdit.setImageDrawable(editIcon)
        }
        fabEdit.setOnClickListener(PreviewNavigationClickListener(this, 1))

        // Add subtle entrance animation
        val originalAnim: Animation = AnimationUtils.loadAnimation(this, R.anim.preview_button_enter)
        // Only the next button gets the entrance animation.
        fabNext.startAnimation(originalAnim)

        // post defers OverlayAnimator until the view's message queue runs it, which is after
        // onCreate returns.
        overlayContainer.post(OverlayAnimator(this, 0))
    }

    public fun showErrorMessage(message: String) {
        // Create a TextView to show error message in the player area
        val errorText = TextView(this).apply {
            text = message
            textSize = 16f
            gravity = android.view.Gravity.CENTER
            setTextColor(android.graphics.Color.RED)
        }

        // Replace the player view's children with the error message
        val playerContainer: ViewGroup = findViewById<FrameLayout>(R.id.video_player_view)
        // Removing every child first leaves the message as the only thing drawn in the player
        // area.
        playerContainer.removeAllViews()
        playerContainer.addView(errorText)
    }

    /** The message in the player's place, as ExportedVideoPreviewListener reports playback errors. */
    fun showMessage(message: String) = showErrorMessage(message)

    override fun onDestroy() {
        super.onDestroy()
        // Releasing frees the decoder, and clearing the field keeps later callbacks from touching
        // a released player.
        player?.release()
        player = null
    }

    override fun onPause() {
        super.onPause()
        // Pausing here and playing in onResume keep playback tied to visibility.
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        // On the first resume after onCreate, playWhenReady is already true, so this call changes
        // nothing.
        player?.play()
    }

    companion object {
        const val REQUEST_CODE = 0
    }
}
