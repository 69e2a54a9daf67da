/*
 * Builds a grid of subtitle style cards from a template list that is rebuilt on every refresh,
 * shows only the cards for the selected tab's mode, and reports taps and dialog choices through
 * the nullable callback properties. The host supplies video dimensions and an optional preview
 * bitmap; both are read each time the grid is rebuilt, but only the dimensions setter starts a
 * rebuild itself. A card tap stores its style in pendingStyle and asks the host to preview it. The
 * back button or handleBackPress then either calls onClosed or opens the apply dialog for that
 * stored style. Animated cards run a main-thread timer that stops when the card is detached.
 */
package app.ui2

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

import kotlin.random.Random

import app.base.BaseFragment
import dorvaren.app.R
import dorvaren.app.TextStyle

/**
 * Template picker screen. Cards are built in code into a grid, filtered by the Normal/Animation
 * tab; a tapped card's style is previewed at once, and back then asks how to apply it in the
 * dialog.
 */
class TemplatesFragment : BaseFragment() {
    
    /**
     * Invoked with a tapped template's style, to preview it.
     */
    var onTemplatePreview: ((TextStyle) -> Unit)? = null
    /**
     * Invoked by the dialog's "Apply to All" button with the tapped template's style.
     */
    var onTemplateApplied: ((TextStyle) -> Unit)? = null
    /**
     * Invoked by the dialog's Cancel button: the preview ends.
     */
    var onPreviewCancelled: (() -> Unit)? = null
    /**
     * Invoked when back is pressed while no card has been tapped yet. In that case the apply
     * dialog is skipped entirely.
     * The dialog's "Apply to This" button invokes it as well.
     */
    var onClosed: (() -> Unit)? = null

    /** Back while the panel is open: the same step as the panel's back button. */
    fun handleBackPress() = showApplyDialog()
    
    // Current unapplied style waiting for apply
    internal var pendingStyle: TextStyle? = null
    
    // Optional preview bitmap
    private var previewBitmap: Bitmap? = null
    
    /**
     * Stores the bitmap without rebuilding the grid. It is read only inside populateTemplates, so
     * it appears only in cards built by a later call, such as a tab switch or setVideoDimensions.
     * Passing null makes cards built afterwards fall back to the checkerboard pattern.
     */
    fun setPreviewBitmap(bitmap: Bitmap?) {
        previewBitmap = bitmap
    }
    
    // Currently applied style for highlighting
    var highlightedStyle: TextStyle? = null
    
    // Video dimensions (width, height) for dynamic background sizing
    private var videoDimensions: Pair<Int, Int> = Pair(1920, 1080)
    
    // Current tab mode (NORMAL or ANIMATION)
    internal var currentMode: DisplayMode = DisplayMode.NORMAL
    
    /**
     * Wires the back button to the same path as handleBackPress, adds the two tabs, fills the grid
     * for NORMAL, and only then listens for tab changes. The order in which the tabs are added
     * fixes what the listener's positions mean: position 0 is Normal and position 1 is Animation.
     */
    override fun onViewCreated(view: View) {
        // Setup back button
        view.findViewById<android.widget.ImageButton>(R.id.btnBack)
            .setOnClickListener { showApplyDialog() }
        
        // Setup tabs
        val tabLayout = view.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        // The labels are plain display strings. The listener below maps tabs by position, not by
        // label, so swapping these two calls would swap which list each tab shows.
        tabLayout.addTab(tabLayout.newTab().setText("Normal"))
        tabLayout.addTab(tabLayout.newTab().setText("Animation"))
        
        // Populate initial templates (Normal mode default)
        currentMode = DisplayMode.NORMAL
        // This first fill runs before the tab listener exists. populateTemplates finds the grid
        // through the fragment's view property and does nothing when that property is null, so
        // this call fills the grid only if the property is already set at this point. It also
        // reads the stored video dimensions, so a size set before the view existed is used here.
        populateTemplates(currentMode)
        
        // The listener is registered after the tabs and the first fill, so no selection event
        // raised while adding the tabs reaches it; the explicit call above is what shows the first
        // list. Reselecting the current tab does nothing, so the running word animations and the
        // applied-style tint are left as they are.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Any position other than 0 or 1 falls back to NORMAL. A third tab would therefore
                // show the Normal list unless a branch for it is added to this when.
                currentMode = when (tab.position) {
                    0 -> DisplayMode.NORMAL
                    1 -> DisplayMode.ANIMATION
                    else -> DisplayMode.NORMAL
                }
                // Rebuilds every card for the new mode. populateTemplates clears the grid first,
                // which detaches the old cards and stops their word timers through the detach
                // listener. It also reads highlightedStyle again, so the green tint follows
                // whatever style is currently applied.
                populateTemplates(currentMode)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }
    
    /**
     * Build all template definitions.
     * Each template has the style that is applied and a separate previewStyle
     * that is shown in the preview box.
     * 
     * Background padding is adjusted based on video orientation:
     * - Vertical videos: padding = 8
     * - Horizontal videos: padding = 12
     */
    private fun buildTemplates(): List<StyleTemplate> {
        // Orientation comes only from a strict height-versus-width comparison. 1080x1920 is
        // vertical; 1920x1080, the default, is horizontal; and a square 1080x1080 also counts as
        // horizontal because equal sides fail the greater-than test.
        val isVertical = videoDimensions.second > videoDimensions.first
        // This value feeds only the applied styles of the ten rounded-background templates, Soft
        // Purple, Soft Green, Soft Orange and Soft Pink through Soft Cyan: 8 for vertical video
        // and 12 otherwise. Their preview styles keep a fixed 10, and Shadow (20) and Fade (2) use
        // fixed values, so every card looks the same in either orientation. Only the applied
        // result differs.
        val backgroundPadding = if (isVertical) 8f else 12f
        
        // Debug log to help troubleshoot orientation detection
        android.util.Log.d("TemplatesFragment", "Video dimensions: ${videoDimensions.first}x${videoDimensions.second}, isVertical: $isVertical, backgroundPadding: $backgroundPadding")
        
        // Each call returns new TextStyle and PointF objects, so object identity never links a
        // card to one built earlier, and the applied-style check compares fields instead. Each
        // entry pairs an applied style with the text "Sample Text" and a preview style with
        // "Example Text". For the animation entries the karaoke fields are set only in the applied
        // style, which is why the card code reads them from there. With this list, 28 entries are
        // NORMAL and 12 are ANIMATION.
        return listOf(
            // 1. Hot Pink
            StyleTemplate(
                name = "Hot Pink",
                description = "Pink with black outline",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = Color.parseColor("#FF0050"),
                    strokeColor = Color.BLACK,
                    strokeWidthPercent = 12f,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = Color.parseColor("#FF0050"),
                    strokeColor = Color.BLACK,
                    strokeWidthPercent = 12f,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 2. TikTok
            StyleTemplate(
                name = "TikTok White",
                description = "White with black outline",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = Color.WHITE,
                    strokeColor = Color.BLACK,
                    strokeWidthPercent = 12f,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = Color.WHITE,
                    strokeColor = Color.BLACK,
                    strokeWidthPercent = 12f,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    position = PointF(0.5f, 0.85f)
                )
            ),

            // 3. Beat Drop
            StyleTemplate(
                name = "Beat Drop",
                description = "Yellow highlight",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.BLACK,
                    shadowRadius = 3f,
                    shadowX = 2f,
                    shadowY = 2f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = false,
                    karaokeHighlightColor = Color.YELLOW
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.BLACK,
                    shadowRadius = 3f,
                    shadowX = 2f,
                    shadowY = 2f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),

            // 4. Electric Shock
            StyleTemplate(
                name = "Electric Shock",
                description = "Cyan highlight",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = 0xFF1E90FF.toInt(),
                    shadowColor = 0xFF40E0D0.toInt(),
                    shadowRadius = 8f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = false,
                    karaokeHighlightColor = Color.CYAN
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = 0xFF1E90FF.toInt(),
                    shadowColor = 0xFF40E0D0.toInt(),
                    shadowRadius = 8f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),

            // 5. Blaze
            StyleTemplate(
                name = "Blaze",
                description = "Orange-red highlight",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = Color.BLACK,
                    shadowColor = 0xFFFF6347.toInt(),
                    shadowRadius = 6f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = false,
                    karaokeHighlightColor = 0xFFFF4500.toInt()
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = Color.BLACK,
                    shadowColor = 0xFFFF6347.toInt(),
                    shadowRadius = 6f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),

            // 6. Zing
            StyleTemplate(
                name = "Zing",
                description = "Lime highlight",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = Color.BLACK,
                    shadowColor = 0xFF228B22.toInt(),
                    shadowRadius = 5f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = false,
                    karaokeHighlightColor = 0xFF32FF32.toInt()
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = Color.BLACK,
                    shadowColor = 0xFF228B22.toInt(),
                    shadowRadius = 5f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 7. Pop Out
            StyleTemplate(
                name = "Pop Out",
                description = "Highlight with outline",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    strokeColor = Color.BLACK,
                    strokeWidthPercent = 10f,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = true,
                    karaokeHighlightColor = Color.WHITE,
                    karaokeHighlightBackgroundColor = 0xFFFF0050.toInt()
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    strokeColor = Color.BLACK,
                    strokeWidthPercent = 10f,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 8. Mystic
            StyleTemplate(
                name = "Mystic",
                description = "Purple rounded box",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = true,
                    karaokeHighlightBackgroundColor = 0xFF9370DB.toInt()
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 9. Velvet
            StyleTemplate(
                name = "Velvet",
                description = "Pink black text",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.BLACK,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = true,
                    karaokeHighlightBackgroundColor = 0xFFFF0050.toInt()
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.BLACK,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 10. Split
            StyleTemplate(
                name = "Split",
                description = "Magenta cyan highlight",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = Color.CYAN,
                    shadowColor = 0x40000000,
                    shadowRadius = 4f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = false,
                    karaokeHighlightColor = Color.MAGENTA
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = Color.CYAN,
                    shadowColor = 0x40000000,
                    shadowRadius = 4f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 11. Bubblegum
            StyleTemplate(
                name = "Bubblegum",
                description = "Pink word box",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = true,
                    karaokeHighlightBackgroundColor = 0xFFFF0050.toInt()
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 12. Sky
            StyleTemplate(
                name = "Sky",
                description = "Blue word box",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = true,
                    karaokeHighlightBackgroundColor = 0xFF00BFFF.toInt()
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 13. Sunshine
            StyleTemplate(
                name = "Sunshine",
                description = "Yellow word box",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.BLACK,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = true,
                    karaokeHighlightBackgroundColor = 0xFFFFD700.toInt()
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.BLACK,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 14. Spotlight
            StyleTemplate(
                name = "Spotlight",
                description = "Word background highlight",
                category = DisplayMode.ANIMATION,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.BLACK,
                    shadowRadius = 3f,
                    shadowX = 2f,
                    shadowY = 2f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f),
                    karaokeEnabled = true,
                    karaokeUseBackground = true,
                    karaokeHighlightBackgroundColor = Color.YELLOW
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.BLACK,
                    shadowRadius = 3f,
                    shadowX = 2f,
                    shadowY = 2f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 15. Clean
            StyleTemplate(
                name = "Clean",
                description = "White with shadow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.BLACK,
                    shadowRadius = 3f,
                    shadowX = 2f,
                    shadowY = 2f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.BLACK,
                    shadowRadius = 3f,
                    shadowX = 2f,
                    shadowY = 2f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),

            // 16. Soft Purple
            StyleTemplate(
                name = "Soft Purple",
                description = "Purple rounded background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFF9370DB.toInt(),
                    backgroundOpacity = 1.0f,
                    backgroundPadding = backgroundPadding,
                    cornerRadius = 30f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFF9370DB.toInt(),
                    backgroundOpacity = 1.0f,
                    backgroundPadding = 10f,
                    cornerRadius = 8f,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 17. Viral Pink
            StyleTemplate(
                name = "Viral Pink",
                description = "Pink glow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = 0xFFFF0050.toInt(),
                    shadowColor = 0xFFFF69B4.toInt(),
                    shadowRadius = 8f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = 0xFFFF0050.toInt(),
                    shadowColor = 0xFFFF69B4.toInt(),
                    shadowRadius = 8f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 18. Electric Blue
            StyleTemplate(
                name = "Electric Blue",
                description = "Blue glow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = 0xFF00BFFF.toInt(),
                    shadowColor = 0xFF1E90FF.toInt(),
                    shadowRadius = 8f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = 0xFF00BFFF.toInt(),
                    shadowColor = 0xFF1E90FF.toInt(),
                    shadowRadius = 8f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 19. Golden Flash
            StyleTemplate(
                name = "Golden Flash",
                description = "Gold glow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 8f,
                    color = 0xFFFFD700.toInt(),
                    shadowColor = Color.BLACK,
                    shadowRadius = 4f,
                    shadowX = 2f,
                    shadowY = 2f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 8f,
                    color = 0xFFFFD700.toInt(),
                    shadowColor = Color.BLACK,
                    shadowRadius = 4f,
                    shadowX = 2f,
                    shadowY = 2f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 20. Shadow
            StyleTemplate(
                name = "Shadow",
                description = "Black background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = Color.BLACK,
                    backgroundOpacity = 0.85f,
                    backgroundPadding = 20f,
                    cornerRadius = 0f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = Color.BLACK,
                    backgroundOpacity = 0.85f,
                    backgroundPadding = 2f,
                    cornerRadius = 0f,
                    position = PointF(0.5f, 0.85f)
                )
            ),

            // 21. Soft Green
            StyleTemplate(
                name = "Soft Green",
                description = "Green rounded background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFF32CD32.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = backgroundPadding,
                    cornerRadius = 30f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFF32CD32.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = 10f,
                    cornerRadius = 8f,
                    position = PointF(0.5f, 0.85f)
                )
            ),

            // 22. Fade
            StyleTemplate(
                name = "Fade",
                description = "Gradient background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = 0x40000000,
                    shadowRadius = 2f,
                    shadowX = 1f,
                    shadowY = 1f,
                    hasBackground = true,
                    backgroundColor = 0xFF6A0DAD.toInt(),
                    backgroundOpacity = 0.8f,
                    backgroundPadding = 2f,
                    cornerRadius = 0f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = 0x40000000,
                    shadowRadius = 2f,
                    shadowX = 1f,
                    shadowY = 1f,
                    hasBackground = true,
                    backgroundColor = 0xFF6A0DAD.toInt(),
                    backgroundOpacity = 0.8f,
                    backgroundPadding = 2f,
                    cornerRadius = 0f,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 23. Fire Red
            StyleTemplate(
                name = "Fire Red",
                description = "Orange red glow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = 0xFFFF4500.toInt(),
                    shadowColor = 0xFFFF6347.toInt(),
                    shadowRadius = 6f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = 0xFFFF4500.toInt(),
                    shadowColor = 0xFFFF6347.toInt(),
                    shadowRadius = 6f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 24. Lime Zest
            StyleTemplate(
                name = "Lime Zest",
                description = "Bright lime",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = 0xFF32FF32.toInt(),
                    shadowColor = 0xFF228B22.toInt(),
                    shadowRadius = 5f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = 0xFF32FF32.toInt(),
                    shadowColor = 0xFF228B22.toInt(),
                    shadowRadius = 5f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 25. Soft Orange
            StyleTemplate(
                name = "Soft Orange",
                description = "Orange rounded background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFFFF8C00.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = backgroundPadding,
                    cornerRadius = 30f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFFFF8C00.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = 10f,
                    cornerRadius = 8f,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 26. Purple Cosmic
            StyleTemplate(
                name = "Purple Cosmic",
                description = "Purple glow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = 0xFF9370DB.toInt(),
                    shadowColor = 0xFF8A2BE2.toInt(),
                    shadowRadius = 6f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = 0xFF9370DB.toInt(),
                    shadowColor = 0xFF8A2BE2.toInt(),
                    shadowRadius = 6f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 27. Ocean Tide 
            StyleTemplate(
                name = "Ocean Tide",
                description = "Teal glow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = 0xFF20B2AA.toInt(),
                    shadowColor = 0xFF008B8B.toInt(),
                    shadowRadius = 4f,
                    shadowX = 1f,
                    shadowY = 1f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = 0xFF20B2AA.toInt(),
                    shadowColor = 0xFF008B8B.toInt(),
                    shadowRadius = 4f,
                    shadowX = 1f,
                    shadowY = 1f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 28. Sunset Glow
            StyleTemplate(
                name = "Sunset Glow",
                description = "Orange glow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = 0xFFFF8C00.toInt(),
                    shadowColor = 0xFFFF4500.toInt(),
                    shadowRadius = 4f,
                    shadowX = 1f,
                    shadowY = 1f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = 0xFFFF8C00.toInt(),
                    shadowColor = 0xFFFF4500.toInt(),
                    shadowRadius = 4f,
                    shadowX = 1f,
                    shadowY = 1f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 29. Cyan Matrix
            StyleTemplate(
                name = "Cyan Matrix",
                description = "Cyan glow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = 0xFF00FFFF.toInt(),
                    shadowColor = 0xFF40E0D0.toInt(),
                    shadowRadius = 8f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = 0xFF00FFFF.toInt(),
                    shadowColor = 0xFF40E0D0.toInt(),
                    shadowRadius = 8f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 30. Pink Glow
            StyleTemplate(
                name = "Pink Glow",
                description = "Pink glow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = 0xFFE91E63.toInt(),
                    shadowColor = 0xFFC2185B.toInt(),
                    shadowRadius = 3f,
                    shadowX = 1f,
                    shadowY = 1f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = 0xFFE91E63.toInt(),
                    shadowColor = 0xFFC2185B.toInt(),
                    shadowRadius = 3f,
                    shadowX = 1f,
                    shadowY = 1f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 31. Mint Cool
            StyleTemplate(
                name = "Mint Cool",
                description = "Mint glow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = 0xFF00FA9A.toInt(),
                    shadowColor = 0xFF20B2AA.toInt(),
                    shadowRadius = 4f,
                    shadowX = 1f,
                    shadowY = 1f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = 0xFF00FA9A.toInt(),
                    shadowColor = 0xFF20B2AA.toInt(),
                    shadowRadius = 4f,
                    shadowX = 1f,
                    shadowY = 1f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 32. Gold Rich
            StyleTemplate(
                name = "Gold Rich",
                description = "Gold glow",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = 0xFFFFD700.toInt(),
                    shadowColor = 0xFFDAA520.toInt(),
                    shadowRadius = 4f,
                    shadowX = 2f,
                    shadowY = 2f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = 0xFFFFD700.toInt(),
                    shadowColor = 0xFFDAA520.toInt(),
                    shadowRadius = 4f,
                    shadowX = 2f,
                    shadowY = 2f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 33. Rainbow Prism
            StyleTemplate(
                name = "Rainbow Prism",
                description = "Magenta cyan",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 7f,
                    color = 0xFFFF00FF.toInt(),
                    shadowColor = 0xFF00FFFF.toInt(),
                    shadowRadius = 10f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 7f,
                    color = 0xFFFF00FF.toInt(),
                    shadowColor = 0xFF00FFFF.toInt(),
                    shadowRadius = 10f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = false,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 34. Soft Pink
            StyleTemplate(
                name = "Soft Pink",
                description = "Pink rounded background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFFFF0050.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = backgroundPadding,
                    cornerRadius = 30f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFFFF0050.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = 10f,
                    cornerRadius = 8f,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 35. Soft Blue
            StyleTemplate(
                name = "Soft Blue",
                description = "Blue rounded background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFF00BFFF.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = backgroundPadding,
                    cornerRadius = 30f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFF00BFFF.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = 10f,
                    cornerRadius = 8f,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            
            // 36. Soft Black
            StyleTemplate(
                name = "Soft Black",
                description = "Black rounded background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = Color.BLACK,
                    backgroundOpacity = 1f,
                    backgroundPadding = backgroundPadding,
                    cornerRadius = 30f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = Color.BLACK,
                    backgroundOpacity = 1f,
                    backgroundPadding = 10f,
                    cornerRadius = 8f,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            // 37. Soft White
            StyleTemplate(
                name = "Soft White",
                description = "White rounded background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.BLACK,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = Color.WHITE,
                    backgroundOpacity = 1f,
                    backgroundPadding = backgroundPadding,
                    cornerRadius = 30f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.BLACK,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = Color.WHITE,
                    backgroundOpacity = 1f,
                    backgroundPadding = 10f,
                    cornerRadius = 8f,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            // 38. Soft Red
            StyleTemplate(
                name = "Soft Red",
                description = "Red rounded background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFFFF4500.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = backgroundPadding,
                    cornerRadius = 30f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.WHITE,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFFFF4500.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = 10f,
                    cornerRadius = 8f,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            // 39. Soft Yellow
            StyleTemplate(
                name = "Soft Yellow",
                description = "Yellow rounded background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.BLACK,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFFFFD700.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = backgroundPadding,
                    cornerRadius = 30f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.BLACK,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFFFFD700.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = 10f,
                    cornerRadius = 8f,
                    position = PointF(0.5f, 0.85f)
                )
            ),
            // 40. Soft Cyan
            StyleTemplate(
                name = "Soft Cyan",
                description = "Cyan rounded background",
                category = DisplayMode.NORMAL,
                style = TextStyle(
                    text = "Sample Text",
                    fontSize = 6f,
                    color = Color.BLACK,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFF00FFFF.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = backgroundPadding,
                    cornerRadius = 30f,
                    position = PointF(0.5f, 0.85f)
                ),
                previewStyle = TextStyle(
                    text = "Example Text",
                    fontSize = 6f,
                    color = Color.BLACK,
                    shadowColor = Color.TRANSPARENT,
                    shadowRadius = 0f,
                    shadowX = 0f,
                    shadowY = 0f,
                    hasBackground = true,
                    backgroundColor = 0xFF00FFFF.toInt(),
                    backgroundOpacity = 1f,
                    backgroundPadding = 10f,
                    cornerRadius = 8f,
                    position = PointF(0.5f, 0.85f)
                )
            )
        )
    }
    
    /**
     * Show dialog asking whether to apply style to all subtitles or just this one.
     */
    private fun showApplyDialog() {
        // With no pending style, back bypasses the dialog and reports through onClosed. The
        // return leaves showApplyDialog itself, because run is inline.
        val style = pendingStyle ?: run {
            onClosed?.invoke()
            return
        }
        
        // requireContext throws IllegalStateException when the fragment is not attached to a
        // context, so this part may run only while the fragment is attached. The bypass above
        // returns before this point and needs no context at all.
        val context = requireContext()
        // The dialog is created empty and gets all its content from the custom layout: it has no
        // title and no built-in buttons. Nothing here sets a cancel or dismiss listener. If the
        // dialog is cancelled without one of its three buttons, none of the callbacks runs and
        // pendingStyle stays set.
        val dialog = AlertDialog.Builder(context).create()
        
        // The layout is inflated with a null parent, so the layout_ attributes on its root are not
        // applied, and the dialog's window decides the size of the content.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_three_options, null)
        dialog.setView(dialogView)
        
        // Setup dialog buttons
        val btnAll = dialogView.findViewById<MaterialButton>(R.id.btnSendTo)
        // The ids are used as they stand: the view with id btnSendTo becomes the Apply to All
        // button, and the view with id btnSendToAll becomes the Apply to This button. The labels
        // set below, not the ids, decide what the user reads on each button.
        val btnSingle = dialogView.findViewById<MaterialButton>(R.id.btnSendToAll)
        val btnCancel = dialogView.findViewById<MaterialButton>(R.id.btnCancel)
        
        // Update labels for apply context
        btnAll.text = "Apply to All"
        // Setting the text in code overrides whatever text the layout gives this button, so the
        // meaning of each button is fixed here and not in the layout file.
        btnSingle.text = "Apply to This"
        
        // Apply to All dismisses before invoking its callback, so a host that opens another dialog
        // or navigates from the callback doesn't stack on top of this one.
        btnAll.setOnClickListener { dialog.dismiss(); onTemplateApplied?.invoke(style) }
        // Apply to This and Cancel share one listener class. Each instance gets this fragment, the
        // dialog and an integer, 2 for Apply to This and 1 for Cancel, and that integer is the
        // only thing that tells the two buttons apart. Changing either number changes which action
        // that button triggers.
        btnSingle.setOnClickListener(DialogButtonListener(this, dialog, 2))
        // Cancel leaves pendingStyle set. The next back press therefore shows this dialog again
        // instead of calling onClosed.
        btnCancel.setOnClickListener(DialogButtonListener(this, dialog, 1))
        
        // The dialog is shown only after all three listeners are set, so no button can be tapped
        // before it has a handler. No reference to the dialog is kept, so each call creates and
        // shows a new dialog.
        dialog.show()
    }
    
    /**
     * Populate templates grid by category/mode with filtered buttons.
     */
    internal fun populateTemplates(mode: DisplayMode) {
        // Returns without any effect while the fragment has no view, so calls from
        // setVideoDimensions or the tab listener change nothing before the view exists or after it
        // is gone. The stored dimensions, bitmap and mode are still read on the next call that
        // finds the grid.
        val grid = view?.findViewById<GridLayout>(R.id.templatesGrid) ?: return
        // Clearing first makes every call a full rebuild rather than an update. When the grid is
        // on screen, removing the old cards detaches them, which fires each animated card's detach
        // listener and cancels its pending word steps before new timers are started.
        grid.removeAllViews()
        
        // Get all templates
        val allTemplates = buildTemplates()
        
        // Filter templates by category
        val templates = allTemplates.filter { it.category == mode }

        // For ANIMATION mode, interleave outline and background templates
        val templatesToDisplay = if (mode == DisplayMode.ANIMATION) {
            // Splits the animation list by whether the applied style draws the karaoke highlight
            // as a background, and each group keeps its order from buildTemplates. With the
            // current list, the outline group is Beat Drop, Electric Shock, Blaze, Zing and Split
            // (5), and the background group is Pop Out, Mystic, Velvet, Bubblegum, Sky, Sunshine
            // and Spotlight (7).
            val outlineTemplates = templates.filter { !it.style.karaokeUseBackground }
            val backgroundTemplates = templates.filter { it.style.karaokeUseBackground }
            val interleaved = mutableListOf<StyleTemplate>()
            // The loop runs up to the longer group's size and takes one template from each group
            // while both still have entries, then the rest of the longer group. With 5 and 7 the
            // result is Beat Drop, Pop Out, Electric Shock, Mystic, Blaze, Velvet, Zing,
            // Bubblegum, Split, Sky, Sunshine, Spotlight. Nothing is dropped or repeated, and an
            // empty group simply yields the other group unchanged.
            val maxSize = maxOf(outlineTemplates.size, backgroundTemplates.size)
            for (i in 0 until maxSize) {
                if (i < outlineTemplates.size) interleaved.add(outlineTemplates[i])
                if (i < backgroundTemplates.size) interleaved.add(backgroundTemplates[i])
            }
            interleaved
        } else {
            // Normal cards keep their buildTemplates order with no reordering.
            templates
        }
        
        // Create card buttons for each template
        templatesToDisplay.forEach { template ->
            val context = requireContext()
            // density converts the dp sizes below into pixels. At density 2.75 the 210dp card
            // height becomes (210 * 2.75).toInt() = 577 px; the fraction is dropped. The 8dp
            // margins become 22 px at that density.
            val scale = context.resources.displayMetrics.density

            // Create card container (LinearLayout)
            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // These are GridLayout params, which matches the parent the card is added to at
                // the end of this loop body. Changing the grid's type would require changing them.
                layoutParams = GridLayout.LayoutParams().apply {
                    // Width 0 together with the column weight of 1 makes the cards in a row share
                    // its width equally, instead of each card taking the width of its content.
                    width = 0
                    // The fixed height bounds the preview area, which gets whatever height is left
                    // after the padding, the two labels, the dividers and their margins.
                    height = (210 * scale).toInt() // Card height
                    // UNDEFINED lets GridLayout put each card into the next free cell in the order
                    // cards are added, so the display order computed above becomes the order of
                    // the grid.
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins((8 * scale).toInt(), (8 * scale).toInt(), (8 * scale).toInt(), (8 * scale).toInt())
                }
                // The 16dp padding on every side, plus the 8dp margins set above, keeps the
                // content of neighbouring cards at least 48dp apart across the gap between them.
                setPadding((16 * scale).toInt(), (16 * scale).toInt(), (16 * scale).toInt(), (16 * scale).toInt())
                background = context.getDrawable(R.drawable.bg_dialog_rounded)
                elevation = 2 * scale
                isClickable = true
                isFocusable = true
                // Resolves the theme's selectableItemBackground to a drawable id so the card shows
                // the standard press feedback. Setting it as the foreground keeps it apart from
                // the background, which the applied-style colour replaces later.
                val outValue = android.util.TypedValue()
                context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                foreground = context.getDrawable(outValue.resourceId)
            }
            
            // Template name (title) at top
            val nameLabel = TextView(context).apply {
                // The title and the description below come straight from the template. They are
                // display text only and play no part in matching, previewing or applying.
                text = template.name
                // The textSize setter takes sp, so 18 here and the 13 of the description scale
                // with the user's font size setting, unlike the pixel paddings used elsewhere in
                // the card.
                textSize = 18f
                setTextColor(context.getColor(android.R.color.black))
                setTypeface(null, android.graphics.Typeface.BOLD)
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = (12 * scale).toInt()
                }
            }
            card.addView(nameLabel)
            
            // Thin line below name
            val label1Line = View(context).apply {
                // The divider height is 1 raw pixel, not scaled by density, so it stays a hairline
                // on every screen. The alpha set below keeps it faint.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1
                ).apply {
                    bottomMargin = (12 * scale).toInt()
                }
                setBackgroundColor(context.getColor(android.R.color.darker_gray))
                alpha = 0.4f
            }
            card.addView(label1Line)
            
            // Description
            val descLabel = TextView(context).apply {
                text = template.description
                textSize = 13f
                setTextColor(context.getColor(android.R.color.darker_gray))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = (16 * scale).toInt()
                }
            }
            card.addView(descLabel)

            // Thin line below desc
            val label2Line = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1
                ).apply {
                    bottomMargin = (16 * scale).toInt()
                }
                setBackgroundColor(context.getColor(android.R.color.darker_gray))
                alpha = 0.4f
            }
            card.addView(label2Line)
            
            // Preview area container (FrameLayout) for background image + overlay + text
            val previewContainer = FrameLayout(context).apply {
                // Height 0 with weight 1 gives the preview area all the vertical space left inside
                // the 210dp card after the title, description and dividers have been measured.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            }
            
            // This image is the bottom layer of the preview stack. CENTER_CROP fills the whole
            // area and crops whatever overflows, so a video frame of any aspect ratio covers the
            // preview without letterboxing.
            val previewBackground = android.widget.ImageView(context).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                
                // Use passed preview bitmap or fallback to checkerboard
                val hasPreviewImages = previewBitmap != null
                // The bitmap is read while the card is built. Every card built in this pass gets
                // the same bitmap instance as its image.
                if (hasPreviewImages) {
                    setImageBitmap(previewBitmap)
                } else {
                    // Use checkerboard pattern instead of gray background
                    setImageDrawable(CheckerboardDrawable())
                }
            }
            previewContainer.addView(previewBackground)

            // Centered container holding the preview text or the animated words
            val textContainer = LinearLayout(context).apply {
                // The text container is added after the image, so it draws above it. Centering
                // makes either the single text view or the row of word views sit in the middle of
                // the preview.
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            previewContainer.addView(textContainer)
            
            // Get preview style early for overlay calculation
            val previewStyle = template.previewStyle
            // Decides whether the card uses the outlined view type. A positive stroke percentage
            // or a black stroke colour is enough on its own, so a style that leaves
            // strokeWidthPercent at 0 still counts as stroked when its strokeColor is black. When
            // this is true, no shadow is drawn anywhere in the preview.
            val hasStroke = previewStyle.strokeWidthPercent > 0f || previewStyle.strokeColor == Color.BLACK
            // A template counts as a background template if its preview style draws a box, or if
            // its applied style highlights words with a background. Either case rules out the
            // darkening overlay.
            val isBackgroundTemplate = previewStyle.hasBackground || template.style.karaokeUseBackground
            
            // Check if text color is too bright and needs darkening overlay
            val textColor = previewStyle.color
            // The channels come from the preview colour, and its alpha channel plays no part in
            // the brightness test.
            val textRed = Color.red(textColor)
            val textGreen = Color.green(textColor)
            val textBlue = Color.blue(textColor)
            // Calculate luminance (perceived brightness)
            val luminance = (0.2126 * textRed / 255.0) + (0.7152 * textGreen / 255.0) + (0.0722 * textBlue / 255.0)
            // Luminance uses the Rec. 709 weights on raw 0-255 channels, with no gamma step. White
            // gives 1.0 and is too bright. Gold 0xFFFFD700 gives about 0.2126 + 0.7152 * 215 / 255
            // = 0.816, also too bright. 0xFFFF0050 gives about 0.2126 + 0.0722 * 80 / 255 = 0.235,
            // which is not.
            val isTooBright = luminance > 0.75 // Threshold for "too bright"
            
            // Apply darkening overlay if:
            // - No stroke AND no background  
            // - No custom preview bitmap (so checkerboard is visible)
            // - Text color is too bright
            val needsDarkeningOverlay = previewBitmap == null && !hasStroke && !isBackgroundTemplate && isTooBright
            
            // When there is no bitmap, this branch sets the checkerboard again and picks the
            // container's foreground. A FrameLayout foreground draws above all its children, so
            // any overlay chosen here also covers the text.
            if (previewBitmap == null) {
                previewBackground.setImageDrawable(CheckerboardDrawable())
                previewContainer.foreground = if (needsDarkeningOverlay) {
                    // #07000000 is black at alpha 7 of 255, about 2.7 percent, laid over the whole
                    // preview area, text included.
                    ColorDrawable(Color.parseColor("#07000000")) // Faint black overlay for bright text on the checkerboard
                } else {
                    null
                }
            } else {
                // With a bitmap there is never an overlay, whatever the text colour, so a
                // foreground left from an earlier decision cannot remain.
                previewContainer.foreground = null
            }
            
            // Create centered text view
            val textView = if (hasStroke) {
                // Stroked styles use OutlinedTextView. The stroke properties are set further down,
                // and only when the view really is that type.
                OutlinedTextView(context)
            } else {
                // Unstroked styles use a plain TextView, which has no stroke properties, so these
                // previews rely on shadow, colour and background alone.
                TextView(context)
            }
            textView.apply {
                text = "Example Text"
                // The text and its 16sp size are fixed for every card. Neither style's fontSize
                // nor the preview style's text property is used, so all cards show the same words
                // at the same size.
                textSize = 16f
                
                // Set text color from preview style (for display purposes)
                setTextColor(previewStyle.color)
                // Gravity centres the glyphs within the view's own bounds. This matters when a
                // background box and its padding make the view larger than the text.
                gravity = Gravity.CENTER
                
                // Wrapping the content keeps any background box tight around the text instead of
                // stretching it across the whole preview width.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                
                // Apply shadow using TextStyle properties
                if (hasStroke) {
                    // If stroke exists, clear shadow layer to avoid conflict
                    paint.clearShadowLayer()
                } else {
                    // Apply shadow when no stroke exists
                    if (previewStyle.shadowRadius > 0f) {
                        // The preview style's radius, offsets and colour are passed as they are.
                        // The call is skipped when the radius is not positive, so styles with
                        // radius 0, such as the rounded-background ones, get no shadow layer.
                        setShadowLayer(
                            previewStyle.shadowRadius,
                            previewStyle.shadowX,
                            previewStyle.shadowY,
                            previewStyle.shadowColor
                        )
                    }
                }
                
                // Apply letter spacing
                letterSpacing = previewStyle.letterSpacing
                
                // Apply background if enabled in preview style
                if (previewStyle.hasBackground) {
                    // The box colour keeps only the RGB of backgroundColor, and its alpha comes
                    // from backgroundOpacity. For example, Shadow's preview uses black at opacity
                    // 0.85, which gives an alpha of (0.85 * 255).toInt() = 216. Opacity 1 gives
                    // 255.
                    val bgColorInt = previewStyle.backgroundColor
                    val opacity = previewStyle.backgroundOpacity
                    val alpha = (opacity * 255).toInt()
                    val bgColor = Color.argb(alpha, Color.red(bgColorInt), Color.green(bgColorInt), Color.blue(bgColorInt))
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(bgColor)
                        // Only the corner radius is multiplied by density: the rounded previews' 8
                        // becomes 22 px at density 2.75. The padding below is used as raw pixels
                        // and is not scaled.
                        cornerRadius = previewStyle.cornerRadius * scale
                    }
                    // Apply padding from preview style
                    val pad = previewStyle.backgroundPadding
                    // Horizontal padding is the full value and vertical padding is half of it, cut
                    // to whole pixels. The rounded previews' 10 gives 10 px left and right and 5
                    // px top and bottom; Shadow's preview value of 2 gives 2 and 1.
                    setPadding(pad.toInt(), (pad/2f).toInt(), pad.toInt(), (pad/2f).toInt())
                }
                
                // Apply stroke using TextStyle properties
                if (hasStroke && this is OutlinedTextView) {
                    // Calculate stroke width based on percentage if available, otherwise use absolute value
                    val strokeWidthValue = previewStyle.strokeWidthPercent.let { percent ->
                        if (percent > 0f) {
                            // Convert percentage to pixel width based on text size
                            val textSizePx = textSize  // In pixels
                            (textSizePx * percent) / 100f
                        } else {
                            // With no positive percentage, the absolute strokeWidth is used
                            // unchanged. This is the path taken by a style counted as stroked only
                            // because its stroke colour is black.
                            previewStyle.strokeWidth
                        }
                    }
                    
                    // Apply stroke styling
                    strokeColor = previewStyle.strokeColor
                    // textSize read above returns the pixel size produced by the earlier 16sp
                    // setting, so the stroke scales with screen density. At 48 px text, a 12
                    // percent stroke is 48 * 12 / 100 = 5.76 px, and 10 percent is 4.8 px. Join
                    // and cap are then copied from the preview style as well.
                    strokeWidth = strokeWidthValue
                    strokeJoin = previewStyle.strokeJoin
                    strokeCap = previewStyle.strokeCap
                }
                
                // Color the first (up to three) words with the karaoke highlight color for NORMAL mode with karaoke enabled
                if (template.category == DisplayMode.NORMAL && template.style.karaokeEnabled && !template.style.karaokeUseBackground) {
                    // Splits on single spaces. The span offsets below assume exactly one space
                    // between words, which holds for the fixed Example Text.
                    val words = this.text.toString().split(" ")
                    if (words.isNotEmpty()) {
                        // At most three words are coloured. Example Text has two, so both get the
                        // highlight colour and no text keeps the plain colour.
                        val wordsToHighlight = minOf(3, words.size)
                        val spannable = android.text.SpannableString(this.text)
                        // currentPos walks the string word by word. Example covers 0 to 7, the +1
                        // skips the space, and Text covers 8 to 12, which is exactly the string's
                        // length.
                        var currentPos = 0
                        repeat(wordsToHighlight) { wordIndex ->
                            val word = words[wordIndex]
                            val wordEnd = currentPos + word.length
                            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text
                            // inserted at either edge. This text is not edited afterwards, so only
                            // the start and end given here matter.
                            spannable.setSpan(
                                android.text.style.ForegroundColorSpan(template.style.karaokeHighlightColor),
                                currentPos, wordEnd,
                                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            currentPos += word.length + 1 // +1 for space
                        }
                        // SPANNABLE keeps the spans. This replaces the text set earlier with the
                        // same characters, now carrying the highlight.
                        this.setText(spannable, android.widget.TextView.BufferType.SPANNABLE)
                    }
                }

                // Apply karaoke background for NORMAL mode with karaoke enabled and background style
                if (template.category == DisplayMode.NORMAL && template.style.karaokeEnabled && template.style.karaokeUseBackground) {
                    // This uses the same word walk as the colour branch, but gives each word a
                    // rounded background span instead of a text colour. Each span's sizes are
                    // given in dp and converted with this view's density.
                    val words = this.text.toString().split(" ")
                    if (words.isNotEmpty()) {
                        val wordsToHighlight = minOf(3, words.size)
                        val spannable = android.text.SpannableString(this.text)
                        var currentPos = 0
                        repeat(wordsToHighlight) { wordIndex ->
                            val word = words[wordIndex]
                            val wordEnd = currentPos + word.length
                            // Radius, padding and stroke width are passed in pixels, converted
                            // from 8, 6 and 8 dp; at density 2.75 that is 22, 16.5 and 22. The
                            // colour is the applied style's karaokeHighlightBackgroundColor.
                            spannable.setSpan(
                                RoundedBackgroundSpan(
                                    template.style.karaokeHighlightBackgroundColor,
                                    cornerRadius = 8f * resources.displayMetrics.density,
                                    padding = 6f * resources.displayMetrics.density,
                                    strokeWidth = 8f * resources.displayMetrics.density
                                ),
                                currentPos, wordEnd,
                                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            currentPos += word.length + 1 // +1 for space
                        }
                        this.setText(spannable, android.widget.TextView.BufferType.SPANNABLE)
                    }
                }

                // Apply animation effects for ANIMATION mode
                if (template.category == DisplayMode.ANIMATION && template.style.karaokeEnabled) {
                    // In this branch the styled text view is never added to the card. Its text is
                    // copied into separate word views instead, so any spans or box set on it above
                    // do not show. split always returns at least one element, so the row and the
                    // timer below always have at least one word.
                    val words = this.text.toString().split(" ")
                    // Create horizontal LinearLayout to hold words
                    val wordContainer = LinearLayout(context).apply {
                        // The word row wraps its content and is centred inside the vertical text
                        // container, so the words stay together in the middle of the preview.
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                    
                    // Track TextViews for the word animation
                    val wordTextViews = mutableListOf<TextView>()
                    
                    // Create individual TextView for each word with scaled margins
                    words.forEachIndexed { index, word ->
                        val wordTextView = if (hasStroke) {
                            // The view type is chosen once per card through hasStroke, so all
                            // words of one card take the same stroke path or the same no-stroke
                            // path.
                            OutlinedTextView(context)
                        } else {
                            TextView(context)
                        }
                        
                        // Each word view repeats the colour, the 16sp size and the letter spacing
                        // of the whole-text view, so the row looks like one line of text until the
                        // highlight starts to move.
                        wordTextView.apply {
                            text = word
                            textSize = 16f
                            setTextColor(previewStyle.color)  // Use preview style color
                            gravity = Gravity.CENTER
                            letterSpacing = previewStyle.letterSpacing  // Use preview style letter spacing
                            
                            // Add margin between words (scales with density)
                            val wordMarginPx = if (template.style.karaokeUseBackground) {
                                // Background style uses smaller margins
                                (2 * resources.displayMetrics.density).toInt()
                            } else {
                                // Outline style uses larger margins
                                (8 * resources.displayMetrics.density).toInt()
                            }
                            // The gap between words is 2dp for background highlights and 8dp for
                            // colour highlights. At density 2.75 that is 5 and 22 px after toInt
                            // drops the fraction.
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply {
                                // The last word gets no right margin, so the row's measured width
                                // is the words plus the gaps between them and nothing more, which
                                // keeps the row centred.
                                rightMargin = if (index < words.size - 1) wordMarginPx else 0
                            }
                            
                            // Apply horizontal adjustment to first and last word for Animation templates
                            // Move first word 3dp to the right, last word 3dp to the left
                            // Works for both background and outline styles
                            when (index) {
                                // when takes the first branch that matches, so a single word,
                                // which is both index 0 and the last index, is only shifted 3dp to
                                // the right. translationX moves the drawing, not the layout slot,
                                // so the margins and the row width stay as measured.
                                0 -> {
                                    // First word: move 3dp to the right
                                    translationX = 3 * resources.displayMetrics.density
                                }
                                // Reached only for the last word of a row with two or more words,
                                // which then draws 3dp to the left of its slot.
                                words.size - 1 -> {
                                    // Last word: move 3dp to the left
                                    translationX = -3 * resources.displayMetrics.density
                                }
                            }
                            
                            // Apply stroke or shadow to each word using TextStyle properties
                            if (hasStroke && this is OutlinedTextView) {
                                // Calculate stroke width based on percentage if available, otherwise use absolute value
                                val strokeWidthValue = previewStyle.strokeWidthPercent.let { percent ->
                                    if (percent > 0f) {
                                        // Convert percentage to pixel width based on text size
                                        val textSizePx = textSize  // In pixels
                                        (textSizePx * percent) / 100f
                                    } else {
                                        // Same percentage rule as the whole-text view. Each word
                                        // view computes the width from its own pixel text size,
                                        // which is the same 16sp, so all words get the same stroke
                                        // width.
                                        previewStyle.strokeWidth
                                    }
                                }
                                
                                strokeColor = previewStyle.strokeColor
                                strokeWidth = strokeWidthValue
                                strokeJoin = previewStyle.strokeJoin
                                strokeCap = previewStyle.strokeCap
                            } else if (!hasStroke && previewStyle.shadowRadius > 0f) {
                                // Apply shadow when no stroke exists
                                setShadowLayer(
                                    previewStyle.shadowRadius,
                                    previewStyle.shadowX,
                                    previewStyle.shadowY,
                                    previewStyle.shadowColor
                                )
                            }
                        }
                        
                        // The list keeps the same order as the row, so an index used by the timer
                        // matches the word's position on screen.
                        wordTextViews.add(wordTextView)
                        wordContainer.addView(wordTextView)
                    }
                    
                    // Only the word row goes into the preview, so the whole-text view stays out of
                    // the card in this branch.
                    textContainer.addView(wordContainer)
                    
                    // Cycle the karaoke highlight through the words, starting after a short random delay
                    val handler = Handler(Looper.getMainLooper())
                    // Step time per card: nextInt(3) is 0, 1 or 2, which gives 260, 320 or 380 ms
                    // per word. It is fixed for the card's lifetime.
                    val wordDelay = Random.nextInt(3) * 60L + 260L
                    // The start offset is between 120 and 619 ms, because nextLong excludes its
                    // upper bound of 500. With differing offsets and step times, the cards on
                    // screen do not step together.
                    val startDelay = Random.nextLong(0L, 500L) + 120L
                    // The runnable reposts itself, so it keeps running until its handler's
                    // messages are removed. It is posted to the main looper, so it changes the
                    // word views on the UI thread.
                    handler.postDelayed(object : Runnable {
                        // The step counter lives inside the runnable, so each card keeps its own
                        // position, and a rebuilt card starts again at the first word.
                        private var currentWordIndex = 0

                        override fun run() {
                            // Every step repaints all the words: the current word gets the
                            // highlight and every other word is reset. The previously lit word is
                            // cleared without being tracked.
                            wordTextViews.forEachIndexed { index, wordView ->
                                val isCurrentWord = index == currentWordIndex
                                // Reads the applied style, not the preview style, because only the
                                // applied style carries the karaoke settings for animation
                                // templates.
                                if (template.style.karaokeUseBackground) {
                                    // A new GradientDrawable is created at each step for the lit
                                    // word, and null removes the box from the others. The corner
                                    // radius is 8dp converted with the word view's own density.
                                    wordView.background = if (isCurrentWord) {
                                        GradientDrawable().apply {
                                            setColor(template.style.karaokeHighlightBackgroundColor)
                                            cornerRadius = 8f * wordView.resources.displayMetrics.density
                                        }
                                    } else {
                                        null
                                    }
                                } else {
                                    // Colour mode switches the text colour between the karaoke
                                    // highlight and the preview colour. The stroke or shadow set
                                    // when the view was built stays unchanged.
                                    wordView.setTextColor(
                                        if (isCurrentWord) template.style.karaokeHighlightColor else previewStyle.color
                                    )
                                }
                            }
                            // Wraps to 0 after the last word: with two words the order is 0, 1, 0,
                            // 1. wordTextViews is never empty here because split yields at least
                            // one word, so the modulo never divides by zero.
                            currentWordIndex = (currentWordIndex + 1) % wordTextViews.size
                            // Later steps follow after wordDelay; only the first step waited for
                            // startDelay.
                            handler.postDelayed(this, wordDelay)
                        }
                    }, startDelay)
                    
                    // Clean up on view detach
                    wordContainer.addOnAttachStateChangeListener(object : android.view.View.OnAttachStateChangeListener {
                        // Nothing restarts on reattach. Once the row is detached, its word loop
                        // stays stopped until the grid is rebuilt and a new card with a new
                        // handler is made.
                        override fun onViewAttachedToWindow(v: android.view.View) {}
                        // Each card creates its own handler, so removing every pending post of
                        // this handler ends this card's loop and leaves other cards running.
                        // Detaching happens when the grid is cleared for a rebuild or when the
                        // view hierarchy leaves the window.
                        override fun onViewDetachedFromWindow(v: android.view.View) {
                            handler.removeCallbacksAndMessages(null)
                        }
                    })
                } else {
                    // All other cases show the single text view. That covers every NORMAL card,
                    // and an ANIMATION card only when its applied style has karaokeEnabled set to
                    // false.
                    textContainer.addView(this)
                }
            }
            // The preview is added after the labels and dividers, so it sits at the bottom of the
            // card and fills the remaining height.
            card.addView(previewContainer)
            
            // Apply "already applied to everything" visual indicator
            // Check against highlightedStyle (the globally applied style) instead of pendingStyle
            // pendingStyle is only for dialog selection, not for indicating what's currently applied
            val appliedStyle = highlightedStyle
            // Matches the card against highlightedStyle on ten fields: text colour, stroke colour
            // and percent, shadow colour and radius, the background flag and colour, and the
            // karaoke flags and highlight colour. Text, fontSize, position, shadow offsets and
            // backgroundPadding are not compared, so the orientation-dependent padding never
            // prevents a match. A null highlightedStyle matches no card.
            val isAlreadyApplied = appliedStyle != null && 
                template.style.color == appliedStyle.color &&
                template.style.strokeColor == appliedStyle.strokeColor &&
                template.style.strokeWidthPercent == appliedStyle.strokeWidthPercent &&
                template.style.shadowColor == appliedStyle.shadowColor &&
                template.style.shadowRadius == appliedStyle.shadowRadius &&
                template.style.hasBackground == appliedStyle.hasBackground &&
                template.style.backgroundColor == appliedStyle.backgroundColor &&
                template.style.karaokeEnabled == appliedStyle.karaokeEnabled &&
                template.style.karaokeUseBackground == appliedStyle.karaokeUseBackground &&
                template.style.karaokeHighlightColor == appliedStyle.karaokeHighlightColor
            
            // Both branches set the background colour, so each rebuild gives every card the colour
            // for its current match. Assigning highlightedStyle does not repaint anything; the
            // tint changes only when populateTemplates runs again.
            if (isAlreadyApplied) {
                // #1A4CAF50 is green at alpha 0x1A, which is 26 of 255 or about 10 percent.
                card.setBackgroundColor(android.graphics.Color.parseColor("#1A4CAF50")) // Light green tint
            } else {
                card.setBackgroundColor(android.graphics.Color.WHITE)
            }
            
            // Click handler
            card.setOnClickListener {
                // A tap previews the template; back then asks how to apply it
                pendingStyle = template.style
                // The tapped style stays in pendingStyle after the dialog closes. A later back
                // press reuses it rather than calling onClosed.
                onTemplatePreview?.invoke(template.style)
            }
            
            // Cards are added in display order, which is the order GridLayout uses to place them
            // into free cells.
            grid.addView(card)
        }
        
        // Logs the number actually shown after filtering and interleaving: 28 for Normal and 12
        // for Animation with the current list.
        android.util.Log.d("TemplatesFragment", "Templates refreshed with ${templatesToDisplay.size} templates")
    }
    
    /**
     * Set the current video dimensions (width, height) for dynamic background sizing.
     */
    fun setVideoDimensions(dimensions: Pair<Int, Int>) {
        // Stored before the refresh so that buildTemplates, called from populateTemplates,
        // computes orientation and padding from the new size.
        videoDimensions = dimensions
        android.util.Log.d("TemplatesFragment", "Video dimensions set: ${dimensions.first}x${dimensions.second}")
        
        // Refresh templates if already initialized
        if (view != null) {
            // The refresh rebuilds only the current tab's cards and restarts every animated card
            // with new random timings. Before the view exists nothing is rebuilt, and the first
            // fill in onViewCreated picks up the stored size instead.
            populateTemplates(currentMode)
        }
    }
    
    /**
     * Only inflates fragment_templates. attachToRoot is false, so the container provides layout
     * params only and the caller attaches the view. The grid, back button and tab layout ids that
     * onViewCreated and populateTemplates look up must exist in this layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_templates, container, false)
    }
}
