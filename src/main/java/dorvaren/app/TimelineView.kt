package dorvaren.app

import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import app.ui2.FontAwesomeIcons

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.graphics.toColorInt

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Custom timeline view that draws a ruler, a fixed center playhead, and the text selection area.
 *
 * Behavior:
 * - Displays the full duration with a fixed playhead at center
 * - Dragging the timeline scrubs through the media under the fixed playhead
 * - Start/end handles adjust the timing of the selected text or subtitle
 * - When multi-subtitle mode is enabled, subtitles are drawn as bars in horizontal lanes
 *   with per-lane enable toggles
 */
class TimelineView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  /**
   * Lane used for a subtitle outside multi-subtitle mode.
   */
  companion object {
    /** Fallback track index when a subtitle has no lane assignment. */
    private const val DEFAULT_TRACK_INDEX = 0

    // The switch metrics TimelineMetricsLambda reads.
    fun switchTrackHeightOf(view: TimelineView): Float = view.switchTrackHeightPx
    fun switchTrackWidthOf(view: TimelineView): Float = view.switchTrackWidthPx
    fun togglePaddingStartOf(view: TimelineView): Float = view.toggleColumnPaddingStartPx
  }

  /**
   * Listener for handle drag state changes.
   * True when a handle drag starts; false when it ends.
   */
  var onHandleDragStateChanged: ((Boolean) -> Unit)? = null

  private var draggingStart = false
  private var draggingEnd = false
  private var scrubbing = false
  private var tapPending = false
  var showMajorTicks: Boolean = false
  private var pendingSubtitle: SubtitleItem? = null

  /** Whether to show time labels; Settings can toggle this at runtime. */
  var showTimeLabels: Boolean = true

  /** Sets time label visibility and redraws. */
  fun setTimeLabelsVisible(visible: Boolean) {
    showTimeLabels = visible
    invalidate()
  }

  private var touchDownX = 0f
  private var touchDownY = 0f

  /**
   * Compute the current visible time range [startMs, endMs]
   * using the mapping:
   *   x = offsetFromCenter + timeMs * pxPerMs
   *
   * Adds 20% of the visible span on each side to avoid popping artifacts when
   * items are slightly outside the visible region.
   */
  private fun visibleRange(pixelsPerMs: Float, offsetFromCenter: Float): Pair<Long, Long> {
    val visibleWidth = width.toFloat()
    // The padding is 20% of the span the view covers. At width 1000 px and 0.2 px/ms the span is
    // 5000 ms, so 1000 ms is added on each side.
    val paddingMs = visibleWidth / pixelsPerMs * 0.2f
    // This inverts x = offset + t * ppm. At width 1000, ppm 0.2 and offset -1500 (playhead at
    // 10000 ms), the range is 7500 - 1000 = 6500 ms to 12500 + 1000 = 13500 ms, capped to [0,
    // duration].
    val visibleStartMs = max(0L, ((-offsetFromCenter) / pixelsPerMs - paddingMs).toLong())
    val visibleEndMs = min(duration, ((visibleWidth - offsetFromCenter) / pixelsPerMs + paddingMs).toLong())
    return Pair(visibleStartMs, visibleEndMs)
  }

  /**
   * Compute the vertical space reserved at the top for the time ruler.
   * - Padding so tick labels do not overflow the ruler
   * - Ensures a sensible minimum so small fonts do not collapse the header
   */
  private fun rulerHeight(): Float {
    // With labels hidden the ruler takes no space, so the tracks start at the top edge.
    if (!showTimeLabels) return 0f
    val fm = timeLabelPaint.fontMetrics
    val textHeight = (fm.bottom - fm.top)
    // Use density-aware padding so the ruler scales across devices
    val padding = 12f * resources.displayMetrics.density
    val minHeight = 40f * resources.displayMetrics.density
    return max(textHeight + padding, minHeight)
  }

  /**
   * Determine how many horizontal track rows to render for subtitles.
   * Falls back to a single track when multi-track rendering is disabled.
   */
  private fun visibleTrackCount(): Int {
    // The result is always at least 1 and never above maxVisibleTracks, so callers may divide by
    // it.
    if (!multiSubtitleMode) return 1
    if (!hasSecondarySubtitles()) return 1
    // Greedy lane packing: items sorted by start (id breaks ties) go into the first row whose last
    // end is <= their start. A 0-2000, B 1000-3000 and C 2000-4000 give two rows, A and C sharing
    // one because touching ends do not overlap.
    val sortedItems = subtitleItems.sortedWith(compareBy({ it.startTimeMs }, { it.id }))
    val rows = mutableListOf<Long>()
    var maxNeeded = 1
    for (item in sortedItems) {
      var placed = false
      for (i in rows.indices) {
        if (item.startTimeMs >= rows[i]) {
          rows[i] = item.endTimeMs
          placed = true
          break
        }
      }
      if (!placed) {
        rows.add(item.endTimeMs)
        maxNeeded = max(maxNeeded, rows.size)
      }
    }
    // This counts lanes over all items, not only the visible ones.
    return min(maxNeeded, maxVisibleTracks)
  }

  /**
   * Data holder that describes where each subtitle track row begins and ends.
   * Values already account for spacing so callers can work with explicit bounds.
   */
  private data class TrackLayout(
    val maxTracks: Int,
    val trackTops: List<Float>,
    val trackBottoms: List<Float>
  )

  /**
   * Get track positioning for consistent use across drawing and hit testing.
   */
  private fun trackRows(rulerHeight: Float, timelineBottom: Float): TrackLayout {
    val maxTracks = visibleTrackCount()
    val totalSubtitleHeight = timelineBottom - rulerHeight
    val trackHeight = totalSubtitleHeight / maxTracks
    /**
     * The gap is taken off the bottom of every row, the last included. With 120 px and 2 tracks,
     * rows span 0-56 and 60-116 below the ruler.
     */
    val trackSpacing = if (maxTracks > 1) 4f else 0f
    val trackTops = List(maxTracks) { trackIndex -> rulerHeight + trackIndex * trackHeight }
    val trackBottoms = List(maxTracks) { trackIndex -> trackTops[trackIndex] + trackHeight - trackSpacing }
    return TrackLayout(maxTracks, trackTops, trackBottoms)
  }

  /** Fraction of the duration spanned by the view width when no fixed pixels-per-second scale is set. */
  var zoomFactor: Float = 0.3f
    set(value) {
      // Floored at 0.01 so the zoom-based pixelsPerMillisecond never divides by zero. It applies
      // only while pixelsPerSecond is null.
      field = value.coerceAtLeast(0.01f)
      invalidate()
    }

  // Sensitivity scalars for gestures
  private val scrubScale = 1.0f
  private val dragScale = 0.5f

  /** Maximum number of subtitle tracks that can be displayed simultaneously */
  private var maxVisibleTracks: Int = 1

  /** Lanes the last onDraw laid the visible subtitle bars out in; the handles use the same. */
  private var tracksInUseDrawn: Int = 1

  fun setMaxVisibleSubtitleTracks(count: Int) {
    // Kept >= 1 because lane heights are computed as height / track count.
    maxVisibleTracks = count.coerceAtLeast(1)
    invalidate()
  }

  /** List of parsed subtitle items drawn in multi-subtitle mode. */
  private var subtitleItems: List<SubtitleItem> = emptyList()

  fun setSubtitleItems(items: List<SubtitleItem>) {
    subtitleItems = items
    invalidate()
  }

  /** Currently selected subtitle ID for timestamp editing */
  var selectedSubtitleId: String? = null
    set(value) {
      field = value
      invalidate()
    }

  private val trackFillPaint = Paint().apply {
    color = resolveThemeColor(2130968879)
    alpha = 120
    isAntiAlias = true
    pathEffect = CornerPathEffect(8f)
  }
  private val trackBackgroundPaint = Paint().apply {
    color = resolveThemeColor(R.attr.cardElevated)
    alpha = 180
    isAntiAlias = true
    pathEffect = CornerPathEffect(8f)
  }

  private val selectionPaint = Paint().apply {
    // Softer, semi-transparent fill for the selected region
    color = resolveThemeColor(R.attr.aiAccent)
    alpha = 200
    isAntiAlias = true
    // Rounded selection block for a modern look
    pathEffect = CornerPathEffect(12f)
  }
  private val playheadPaint = Paint().apply {
    // A clean, high-contrast playhead; use theme text color for clarity
    color = resolveThemeColor(R.attr.textPrimary)
    strokeWidth = 4f
    strokeCap = Paint.Cap.ROUND
    isAntiAlias = true
    // Subtle shadow to make it visible on textured backgrounds
    setShadowLayer(4f, 0f, 2f, "#80000000".toColorInt())
  }
  private val handleStrokePaint = Paint().apply { // for drawing hollow pill outlines
    color = resolveThemeColor(R.attr.aiAccent)
    strokeWidth = 3f
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    isAntiAlias = true
    pathEffect = CornerPathEffect(6f)
  }
  private val majorTickPaint = Paint().apply {
    // More visible major ticks for better timeline readability
    color = resolveThemeColor(R.attr.textMuted)
    strokeWidth = 3f
    alpha = 220
    strokeCap = Paint.Cap.ROUND
    isAntiAlias = true
    // Subtle shadow for better contrast against background
    setShadowLayer(2f, 0f, 1f, "#40000000".toColorInt())
  }
  private val minorTickPaint = Paint().apply {
    // Subtle minor ticks that don't compete with major ticks
    color = resolveThemeColor(R.attr.textSecondary)
    strokeWidth = 1.5f
    alpha = 140
    strokeCap = Paint.Cap.ROUND
    isAntiAlias = true
  }
  private val timeLabelPaint = Paint().apply {
    // Theme-aware text color that adapts to light/dark mode
    color = resolveThemeColor(R.attr.textMuted)
    textSize = 28f
    alpha = 255
    isAntiAlias = true
    textAlign = Paint.Align.CENTER
    isFakeBoldText = true
    // Add subtle shadow for better text contrast against any background
    setShadowLayer(4f, 0f, 2f, "#80000000".toColorInt())
    try { letterSpacing = 0.05f } catch (_: Throwable) {}
  }
  private val subtitlePaint = Paint().apply {
    color = resolveThemeColor(2130968878)
    alpha = 200
    isAntiAlias = true
    pathEffect = CornerPathEffect(8f)
    // Add subtle shadow for better definition
    setShadowLayer(2f, 0f, 1f, "#30000000".toColorInt())
  }
  private val selectedSubtitlePaint = Paint().apply {
    // Highlighted paint for selected subtitle - bright purple
    color = "#BB86FC".toColorInt()
    alpha = 220
    isAntiAlias = true
    pathEffect = CornerPathEffect(8f)
    // Enhanced shadow for selected items
    setShadowLayer(3f, 0f, 2f, "#40000000".toColorInt())
  }

  private val overlapSubtitlePaint = Paint().apply {
    // Purple accent for subtitles active at the current time
    color = "#9C4DCC".toColorInt() // Darker purple variant
    alpha = 200
    isAntiAlias = true
    pathEffect = CornerPathEffect(8f)
    // Add shadow for depth
    setShadowLayer(2f, 0f, 1f, "#30000000".toColorInt())
  }

  private val flaggedSubtitlePaint = Paint().apply {
    // Accent for karaoke/flagged subtitles
    color = resolveThemeColor(R.attr.aiAccent)
    alpha = 200
    isAntiAlias = true
    pathEffect = CornerPathEffect(8f)
    // Gentle shadow for definition
    setShadowLayer(2f, 0f, 1f, "#30000000".toColorInt())
  }

  /** Total duration of the media in milliseconds. */
  var duration: Long = 0
    set(value) {
      field = value
      invalidate()
    }

  /** Current playback time in milliseconds. */
  private var currentTimeMs: Long = 0

  /**
   * Current playback time in milliseconds.
   * Setting it clamps to [0, duration] and recenters the view at the given timestamp.
   */
  var currentTime: Long
    get() = currentTimeMs
    set(value) {
      currentTimeMs = when {
        // A non-positive duration pins time to 0 whatever value is passed. External sets do not
        // call onTimeChanged; only scrubbing does.
        value < 0 || duration <= 0 -> 0L
        value > duration -> duration
        else -> value
      }
      // Zeroes the drag anchors. ACTION_MOVE divides by dragStartScale, so code running
      // mid-gesture writes currentTimeMs directly instead of using this setter.
      dragStartScale = 0f
      dragStartOffset = 0f
      invalidate()
    }

  /** Start time of the text selection range in milliseconds. */
  var textStartTime: Long = -1
    set(value) { field = value; invalidate() }

  /** End time of the text selection range in milliseconds. */
  var textEndTime: Long = -1
    set(value) { field = value; invalidate() }

  /** Callback invoked when the user seeks to a new time. */
  var onTimeChanged: ((Long) -> Unit)? = null

  /** Callback invoked when text timing is changed by the user. */
  var onTextTimingChanged: ((Long, Long) -> Unit)? = null

  /** Callback invoked when the user selects a subtitle to edit. */
  var onSubtitleSelected: ((String) -> Unit)? = null

  /** Whether multiple subtitle support is enabled */
  var multiSubtitleMode: Boolean = false
    set(value) {
      field = value
      invalidate()
    }

  /** Enables/disables a given playback track id (0-based index). */
  private val enabledTracks = mutableMapOf<Int, Boolean>()

  /** Returns a copy of current enabled-track map. */
  fun getEnabledTrackMap(): Map<Int, Boolean> = enabledTracks.toMap()

  /** Returns a snapshot set of enabled track IDs (filters out false). */
  fun getEnabledTracks(): Set<Int> = enabledTracks.filterValues { it }.keys

  // Track toggle metrics, scaled by display density
  private val switchTrackWidthPx: Float by lazy { 36f * resources.displayMetrics.density }
  private val switchTrackHeightPx: Float by lazy { 20f * resources.displayMetrics.density }
  /**
   * With a 20 dp track this gives an 8 dp thumb, leaving 2 dp between the thumb and the track
   * edge.
   */
  private val switchThumbRadiusPx: Float by lazy { switchTrackHeightPx / 2f - 2f * resources.displayMetrics.density }
  private val toggleColumnPaddingStartPx: Float by lazy { resources.displayMetrics.density * 4.0f }
  private val labelSpacingPx: Float by lazy { 8f * resources.displayMetrics.density }
  /**
   * 4 + 36 + 8 = 48 dp. Touches at x <= this are tested against the toggles before anything else.
   */
  private val toggleColumnWidthPx: Float by lazy {
    toggleColumnPaddingStartPx + switchTrackWidthPx + 8f * resources.displayMetrics.density
  }
  private val switchOnColor: Int by lazy { resolveThemeColor(R.attr.aiAccent) }

  // Track toggle drawing paints
  private val switchOnTrackPaint = Paint().apply {
    color = switchOnColor
    alpha = 180
    style = Paint.Style.FILL
    isAntiAlias = true
  }
  private val switchOffTrackPaint = Paint().apply {
    color = resolveThemeColor(R.attr.cardElevated)
    alpha = 220
    style = Paint.Style.FILL
    isAntiAlias = true
  }
  private val switchThumbPaint = Paint().apply {
    color = resolveThemeColor(R.attr.textOnAccent)
    style = Paint.Style.FILL
    isAntiAlias = true
    // Shadow for better separation from track
    setShadowLayer(3f, 0f, 2f, "#40000000".toColorInt())
  }

  // Per-track alpha and animators
  val trackAlphas = mutableMapOf<Int, Float>()
  private val trackAnimators = mutableMapOf<Int, ValueAnimator>()
  private val animationDuration = 180L
  private val animationInterpolator = FastOutSlowInInterpolator()

  // Track label paints (primary for enabled, secondary for disabled)
  private val primaryLabelPaint = Paint().apply {
    color = resolveThemeColor(R.attr.textMuted)
    // Scaled by both fontScale and density, so it behaves like 14 sp. At density 3 and fontScale 1
    // this is 42 px.
    textSize = 14f * resources.configuration.fontScale * resources.displayMetrics.density
    isAntiAlias = true
    textAlign = Paint.Align.LEFT
    isFakeBoldText = false
    // Subtle shadow for readability without blur
    setShadowLayer(2f, 0f, 1f, android.graphics.Color.parseColor("#40000000"))
    // Slight letter spacing for better readability
    try { letterSpacing = 0.02f } catch (_: Throwable) {}
  }
  private val secondaryLabelPaint = Paint().apply {
    color = resolveThemeColor(R.attr.textSecondary)
    textSize = 14f * resources.configuration.fontScale * resources.displayMetrics.density
    isAntiAlias = true
    textAlign = Paint.Align.LEFT
    isFakeBoldText = false
    // No shadow for disabled labels
    setShadowLayer(0f, 0f, 0f, 0)
    // Slight letter spacing for better readability
    try { letterSpacing = 0.02f } catch (_: Throwable) {}
  }

  // Single map of track labels by track index
  private val trackLabels = mutableMapOf<Int, String>()

  /** Returns a copy of the current track labels. */
  fun getTrackLabels(): Map<Int, String> = trackLabels.toMap()

  // Timeline bounds from the last draw
  private var timelineTop = 0f
  private var timelineBottom = 0f

  // Handle metrics
  private val handleWidth = 40f
  private var dragStartScale = 0f
  private var dragStartOffset = 0f
  private var lastTouchTime = 0L
  /**
   * Moves up to twice the system touch slop still count as a tap on a subtitle.
   */
  private val tapSlop = 2f * ViewConfiguration.get(context).scaledTouchSlop
  /**
   * Before scrubbing starts, a horizontal move must exceed 1.5x the touch slop.
   */
  private val dragStartThreshold = 1.5f * ViewConfiguration.get(context).scaledTouchSlop
  private val subtitleHitPaddingX = 12f * resources.displayMetrics.density
  private val subtitleHitPaddingY = 6f * resources.displayMetrics.density
  /**
   * Narrow bars are widened to this for hit testing only; their drawn width is unchanged.
   */
  private val minSubtitleWidthPx = 36f * resources.displayMetrics.density

  /**
   * Get the subtitles that overlap the given time range.
   */
  private fun subtitlesInRange(windowRangeMs: Pair<Long, Long>): List<SubtitleItem> {
    val (windowStartMs, windowEndMs) = windowRangeMs
    val result = subtitleItems.filter { s ->
      // Show subtitle if it overlaps with the visible window
      s.endTimeMs >= windowStartMs && s.startTimeMs <= windowEndMs
    }

    if (subtitleItems.size > 50) {
      val totalSubtitles = subtitleItems.size
      val visibleSubtitles = result.size
      val hiddenSubtitles = totalSubtitles - visibleSubtitles
    }

    return result
  }

  /**
   * Check if secondary subtitle tracks should be displayed.
   */
  private fun hasSecondarySubtitles(): Boolean {
    // Check if any subtitle items are on track 1 or have an id starting with "secondary_"
    return subtitleItems.any { it.track == 1 || it.id.startsWith("secondary_") }
  }

  /**
   * Check if a track is currently enabled
   */
  private fun isTrackEnabled(track: Int): Boolean {
    // A track with no entry counts as enabled.
    return enabledTracks[track] ?: true // Default to enabled
  }

  /**
   * Enable all available tracks
   */
  fun enableAllTracks() {
    // Only indices below the current lane count are set. Listeners receive -1 to mean all tracks.
    val maxTracks = visibleTrackCount()
    for (i in 0 until maxTracks) {
      enabledTracks[i] = true
      trackAlphas[i] = 1f
    }
    invalidate()
    onTrackEnabledChanged?.invoke(-1, true, enabledTracks.toMap())
  }

  /**
   * Set track states explicitly (restore persisted choices).
   * Snaps alpha values to match the provided states.
   */
  fun setTrackStates(states: Map<Int, Boolean>) {
    // Replace entire map rather than merge to avoid stale entries
    enabledTracks.clear()
    // Alphas snap to 0 or 1 with no animation, and onTrackEnabledChanged is not invoked.
    enabledTracks.putAll(states)
    trackAlphas.clear()
    states.keys.forEach { key -> trackAlphas[key] = if (states[key] == true) 1f else 0f }
    invalidate()
  }

  /**
   * Set labels for tracks by index (e.g., 0->อังกฤษ/EN, 1->ไทย/TH).
   * Values should be human-readable strings; the view displays them as-is.
   */
  fun setTrackLabels(labels: Map<Int, String>) {
    trackLabels.clear()
    trackLabels.putAll(labels)
    invalidate()
  }

  /**
   * Convenience: set labels from language codes (e.g., "en", "th").
   * This uses Locale to get a human-readable language name.
   */
  fun setTrackLabelsFromLocales(locales: Map<Int, String?>) {
    // A null or blank code removes that index's label.
    locales.forEach { (idx, code) -> setTrackLabel(idx, code) }
  }

  /** Set a single track label by index. */
  fun setTrackLabel(index: Int, label: String?) {
    // Negative indices are ignored.
    if (index < 0) return
    if (label.isNullOrBlank()) {
      trackLabels.remove(index)
    } else {
      // If the caller passed a language code (e.g. "en", "th", "yue-HK"), try to convert to a human-readable name.
      val human = try {
        // If it looks like a BCP47 tag, use tag parsing
        val loc = if (label.contains('-')) Locale.forLanguageTag(label) else Locale(label)
        // The language name is given in its own language, e.g. "en" gives "English". A blank
        // result falls back to the raw label.
        loc.getDisplayLanguage(loc)?.takeIf { it.isNotBlank() } ?: label
      } catch (_: Throwable) {
        label
      }
      trackLabels[index] = human
    }
    invalidate()
  }

  /**
   * Optional listener for when user enables/disables a subtitle track.
   * Parameters: (trackIndex or -1 for all, enabled, states)
   */
  var onTrackEnabledChanged: ((Int, Boolean, Map<Int, Boolean>) -> Unit)? = null

  /** Testing hook for verifying timeline geometry. */
  val timelineBoundsForTesting: Pair<Float, Float>
    get() = timelineTop to timelineBottom

  private fun animateTrackEnabled(track: Int, enabled: Boolean) {
    // Negative track indices are ignored. -1 is reserved for the "all tracks" notification.
    if (track < 0) return
    // Keep raw enabled state; visuals are alpha-blended
    enabledTracks[track] = enabled
    // Read before cancelling. Cancel runs the old animator's onAnimationEnd, which can drop the
    // alpha entry; trackAlpha would then fall back to the new enabled state and the animation
    // would start at its target.
    val currentAlpha = trackAlpha(track)
    val target = if (enabled) 1f else 0f
    // Cancel any existing animation for this track
    trackAnimators[track]?.cancel()

    val animator = ValueAnimator.ofFloat(currentAlpha, target).apply {
      duration = animationDuration
      interpolator = animationInterpolator
      addUpdateListener { update ->
        val animatedAlpha = update.animatedValue as Float
        trackAlphas[track] = animatedAlpha
        invalidate()
      }
      addListener(object : android.animation.Animator.AnimatorListener {
        override fun onAnimationStart(animation: android.animation.Animator) {}
        override fun onAnimationEnd(animation: android.animation.Animator) {
          // When fully hidden, remove alpha entry and fall back to the default
          if (target == 0f) {
            trackAlphas.remove(track)
          }
          trackAnimators.remove(track)
        }
        override fun onAnimationCancel(animation: android.animation.Animator) {}
        override fun onAnimationRepeat(animation: android.animation.Animator) {}
      })
    }
    // Stored after cancel(), because the cancelled animator's end listener removes this map key.
    trackAnimators[track] = animator
    animator.start()

    // Notify external listener
    onTrackEnabledChanged?.invoke(track, enabled, enabledTracks.toMap())
  }

  /**
   * Draws the timeline content including ticks, labels, subtitle bars, playhead and handles.
   */
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    // Compute shared metrics once so guides, ticks, and overlays stay aligned
    val rulerHeight = rulerHeight()
    // Stored before the duration check, so trackMetricsFor and the testing hook see the latest
    // geometry even when nothing else is drawn.
    timelineTop = rulerHeight
    timelineBottom = height.toFloat() - paddingBottom
    val centerX = width / 2f

    // If we don't have a duration yet, nothing meaningful to draw beyond the frame.
    if (duration <= 0) return

    // Common scale info
    val ppm = pixelsPerMillisecond()
    // This keeps currentTime under the fixed center playhead. At width 1080, ppm 0.2 and time 3000
    // ms, offset is 540 - 600 = -60, so t = 3000 maps to x = 540.
    val offset = centerX - (currentTime * ppm)

    // Curved timeline background track (soft rounded rect)
    val trackRect = RectF(0f, timelineTop, width.toFloat(), timelineBottom)

    // Gradient for timeline background using theme colors that adapt to light/dark mode
    val gradientStart = resolveThemeColor(R.attr.surfaceContainer)
    val gradientEnd = resolveThemeColor(R.attr.cardElevated)
    val timelinePaint = Paint().apply {
      isAntiAlias = true
      shader = LinearGradient(
        0f, timelineTop,
        0f, timelineBottom,
        gradientStart, gradientEnd,
        Shader.TileMode.CLAMP
      )
      pathEffect = CornerPathEffect(12f)
    }
    canvas.drawRoundRect(trackRect, 12f, 12f, timelinePaint)

    // Track toggles are only shown near the start of the media
    val isZeroStart = currentTime <= 500L

    // Draw track toggles in free space on the left
    if (multiSubtitleMode && visibleTrackCount() > 1 && hasSecondarySubtitles() && isZeroStart) {
      val layout = trackRows(timelineTop, timelineBottom)
      for (i in 0 until layout.maxTracks) {
        val trackRectTop = layout.trackTops[i]
        val trackRectBottom = layout.trackBottoms[i]
        val centerYTrack = (trackRectTop + trackRectBottom) / 2f
        val enabled = isTrackEnabled(i)
        val switchLeft = toggleColumnPaddingStartPx
        val switchRight = switchLeft + switchTrackWidthPx
        val switchTop = centerYTrack - switchTrackHeightPx / 2f
        val switchBottom = centerYTrack + switchTrackHeightPx / 2f
        val switchRect = RectF(switchLeft, switchTop, switchRight, switchBottom)
        val radius = switchTrackHeightPx / 2f
        val alpha = trackAlpha(i)
        val trackPaint = if (enabled) switchOnTrackPaint else switchOffTrackPaint
        // Switch track alpha runs from 180 at trackAlpha 0 to 255 at 1. Half-way gives 217.
        trackPaint.alpha = (180 + (75 * alpha)).toInt().coerceIn(0, 255)
        canvas.drawRoundRect(switchRect, radius, radius, trackPaint)
        // Thumb travel follows the animated alpha: 0 puts it at the left end, 1 at the right. With
        // a 36 dp track and 10 dp radius it moves 16 dp.
        val thumbTravel = (switchRight - switchLeft - 2f * radius) * alpha
        val thumbCx = switchLeft + radius + thumbTravel
        canvas.drawCircle(thumbCx, centerYTrack, switchThumbRadiusPx, switchThumbPaint)

        // Draw label to the right of the switch with an arrow indicating the track position
        val label = trackLabels[i]
        if (!label.isNullOrBlank()) {
          val paint = if (enabled) primaryLabelPaint else secondaryLabelPaint
          val labelX = switchRight + labelSpacingPx

          // Baseline calculation: (ascent + descent) / 2 gives center offset
          val fm = paint.fontMetrics
          // Centering on (ascent + descent) / 2 puts the glyphs' visual middle on the lane center.
          val baselineY = centerYTrack - (fm.ascent + fm.descent) / 2f
          canvas.drawText(label, labelX, baselineY, paint)

          // Arrow icon after the label, in the label's size and color
          val labelEndX = paint.measureText(label) + labelX
          val arrowX = labelSpacingPx * 0.75f + labelEndX
          val iconSize = paint.textSize
          val iconColor = paint.color
          val iconTypeface = FontAwesomeIcons.loadTypeface(context)
          // The arrow is drawn only when both the icon typeface and the glyph resolve.
          if (iconTypeface != null) {
            val glyph = FontAwesomeIcons.lookupIcon("arrow-right")
            if (glyph != null) {
              val iconPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = iconColor
                textSize = iconSize
                typeface = iconTypeface
              }
              canvas.drawText(glyph, arrowX, baselineY, iconPaint)
            }
          }
        }
      }
    }

    // Ticks and time labels iterate at fixed 1s steps over a range padded by one view width on each side
    val visibleStartX = centerX - offset
    val margin = width.toFloat()
    // Worked case at width 1000, ppm 0.2, time 10000 ms: visibleStartX is 2000, startTick 5000 and
    // endTick 21000. Ticks off screen are dropped by the x test below.
    val lastVisibleMs = ((visibleStartX + width + margin) / ppm).toLong()
    // Integer division floors the start to a whole second, so ticks fall on exact seconds.
    val startTick = ((visibleStartX - margin) / ppm).toLong() / 1000 * 1000
    val endTick = ((lastVisibleMs / 1000) + 1) * 1000

    var timeMark = startTick
    while (timeMark <= endTick) {
      if (timeMark < 0 || timeMark > duration) {
        timeMark += 1_000
        continue
      }
      val x = offset + (timeMark * ppm)
      // The 10 px slack lets ticks just past either edge still draw.
      if (x < -10f || x > width + 10f) {
        timeMark += 1_000
        continue
      }

      // Major ticks are always longer, but use the major paint only when showMajorTicks is set.
      val isMajor = timeMark % 5_000 == 0L

      // Ticks every 1s; every 5s they are longer
      val length = if (isMajor) 20f else 10f
      val paint = if (isMajor && showMajorTicks) majorTickPaint else minorTickPaint
      // Ticks extend length / 2 above the track top and below its bottom.
      canvas.drawLine(x, timelineTop - (length / 2), x, timelineBottom + (length / 2), paint)

      timeMark += 1_000
    }

    // Time labels drawn separately; reuse the same bounds
    if (showTimeLabels) {
      var labelTime = startTick
      while (labelTime <= endTick) {
        if (labelTime < 0 || labelTime > duration) {
          labelTime += 1_000
          continue
        }
        val x = offset + (labelTime * ppm)
        // Labels are centered, so any within 50 px of an edge are skipped rather than clipped.
        if (x < 50f || x > width - 50f) {
          labelTime += 1_000
          continue
        }
        val labelSeconds = labelTime / 1_000
        val minutes = labelSeconds / 60
        val seconds = labelSeconds % 60
        // 65000 ms shows as "1:05" and 42000 ms as "42s".
        val text = if (minutes > 0) String.format("%d:%02d", minutes, seconds) else String.format("%ds", seconds)
        // The baseline sits 50 px above the track top, inside the ruler reserved by rulerHeight().
        val y = timelineTop - 50f
        canvas.drawText(text, x, y, timeLabelPaint)
        labelTime += 1_000
      }
    }

    // Draw subtitle bars or simple text selection range with track awareness
    if (multiSubtitleMode && subtitleItems.isNotEmpty()) {
      val trackHeight = timelineBottom - timelineTop

      // Only visible subtitles are laid out and drawn
      val visibleRangeMs = visibleRange(ppm, offset)
      val visibleSubtitles = subtitlesInRange(visibleRangeMs)

      if (visibleSubtitles.isNotEmpty()) {

        // Calculate how many tracks are actually needed for visible subtitles
        val tilingRows = mutableListOf<Long>()
        val trackMap = mutableMapOf<String, Int>()
        var maxTracksNeeded = 1
        // Lanes are tiled over visible subtitles only, so the lane count can change while
        // scrolling. The touch hit test repeats this computation so taps match the drawn bars.
        val sortedForLayout = visibleSubtitles.sortedWith(compareBy({ it.startTimeMs }, { it.id }))

        for (item in sortedForLayout) {
          var placed = false
          for (i in tilingRows.indices) {
            if (item.startTimeMs >= tilingRows[i]) {
              tilingRows[i] = item.endTimeMs
              placed = true
              trackMap[item.id] = i
              break
            }
          }
          if (!placed) {
            tilingRows.add(item.endTimeMs)
            trackMap[item.id] = tilingRows.size - 1
            maxTracksNeeded = maxOf(maxTracksNeeded, tilingRows.size)
          }
        }

        // Use only the number of tracks needed, not the theoretical maximum
        val actualTracksInUse = min(maxTracksNeeded, maxVisibleTracks)
        tracksInUseDrawn = actualTracksInUse
        val adjustedTrackHeight = trackHeight / actualTracksInUse
        val globalMinorGapPx = if (actualTracksInUse > 1) 4f else 0f

        for (subtitle in visibleSubtitles) {
          val startX = offset + (subtitle.startTimeMs * ppm)
          val endX = offset + (subtitle.endTimeMs * ppm)

          // Only draw bars that overlap the visible area
          if (endX > 0 && startX < width) {
            // In multi-subtitle mode use the subtitle's own track, otherwise its tiling lane
            val trackIndex = if (multiSubtitleMode) {
              // This branch runs only in multi-subtitle mode. The lane is the item's own track
              // clamped to the last lane in use, e.g. track 3 with 2 lanes draws in lane 1.
              min(subtitle.track, actualTracksInUse - 1)
            } else {
              min(trackMap[subtitle.id] ?: 0, actualTracksInUse - 1)
            }

            val isTrackEnabled = isTrackEnabled(subtitle.track)
            // Bars on disabled tracks are neither drawn nor hit-tested on touch.
            if (!isTrackEnabled) {
              // Skip drawing this subtitle if its track is disabled
              continue
            }

            val trackTop = timelineTop + (trackIndex * adjustedTrackHeight)
            val trackBottom = trackTop + adjustedTrackHeight - globalMinorGapPx

            // Priority order: selected, then active at the playhead, then karaoke, then default.
            val paintToUse = when {
              subtitle.id == selectedSubtitleId -> selectedSubtitlePaint
              subtitle.isActiveAt(currentTime) -> overlapSubtitlePaint
              subtitle.isKaraoke -> flaggedSubtitlePaint
              else -> subtitlePaint
            }

            // Draw subtitle rectangle clipped to the visible area
            val clippedStartX = kotlin.math.max(0f, startX)
            val clippedEndX = kotlin.math.min(width.toFloat(), endX)

            canvas.drawRect(
              clippedStartX,
              trackTop,
              clippedEndX,
              trackBottom,
              paintToUse
            )

            val barWidth = endX - startX
            val barHeight = trackBottom - trackTop

            // Text sizing based on bar height
            val textSize = when {
              barHeight >= 60f -> 24f // Large bars
              barHeight >= 40f -> 20f // Medium bars
              barHeight >= 25f -> 16f // Small bars
              else -> 12f // Tiny bars
            }

            // Draw text only on bars wide enough to hold it
            if (barWidth > 80f && endX > 0 && startX < width) {
              val textPaint = Paint().apply {
                color = android.graphics.Color.WHITE // White text for contrast on colored backgrounds
                this.textSize = textSize
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
                isFakeBoldText = true
                setShadowLayer(3f, 0f, 2f, "#80000000".toColorInt())
                try { letterSpacing = 0.03f } catch (_: Throwable) {}
              }

              // Center text on the entire bar, not just the visible portion
              val textCenterX = (startX + endX) / 2f
              // A third of the text size below the center roughly centers the baseline vertically.
              val textCenterY = (trackTop + trackBottom) / 2f + textPaint.textSize / 3f

              // Simple text truncation based on available bar width
              val maxWidth = barWidth - 16f // Leave padding for readability
              val approxCharWidth = textPaint.textSize * 0.5f
              val maxCharsApprox = (maxWidth / approxCharWidth).toInt()
              // Truncation assumes half the text size per character. A 200 px bar at size 16
              // allows 184 / 8 = 23 characters: longer text keeps 20 and adds "...". At 3 or fewer
              // characters nothing is cut.
              val content = if (subtitle.text.length > maxCharsApprox && maxCharsApprox > 3) {
                subtitle.text.take(maxCharsApprox - 3) + "..."
              } else {
                subtitle.text
              }
              canvas.drawText(content, textCenterX, textCenterY, textPaint)
            }
          }
        }
      }
    } else {
      // Text selection visualization for single subtitle mode
      val selectionStartMs = textStartTime
      val selectionEndMs = textEndTime
      // -1 means no selection. The range and handles are drawn only when both ends are >= 0.
      if (selectionStartMs >= 0 && selectionEndMs >= 0) {
        val selStartX = offset + (selectionStartMs * ppm)
        val selEndX = offset + (selectionEndMs * ppm)

        if (selEndX > 0 && selStartX < width) {
          canvas.drawRect(
            kotlin.math.max(0f, selStartX),
            timelineTop,
            kotlin.math.min(width.toFloat(), selEndX),
            timelineBottom,
            selectionPaint
          )
        }
      }
    }

    // Center playhead line
    canvas.drawLine(centerX, timelineTop - 20f, centerX, timelineBottom + 20f, playheadPaint)

    // Add a subtle glow effect at the playhead top
    val glowPaint = Paint().apply {
      color = resolveThemeColor(R.attr.textPrimary)
      isAntiAlias = true
      setShadowLayer(6f, 0f, 3f, "#60000000".toColorInt())
    }
    canvas.drawCircle(centerX, timelineTop - 15f, 8f, glowPaint)

    // Draw a small dot indicator inside the glow
    val indicatorPaint = Paint().apply {
      color = resolveThemeColor(2130968863)
      isAntiAlias = true
    }
    canvas.drawCircle(centerX, timelineTop - 15f, 4f, indicatorPaint)

    // Draw handles on top of subtitle bars so they remain interactive
    val (handleStartMs, handleEndMs, handleTop, handleBottom) = if (multiSubtitleMode) {
      // In multi-subtitle mode, find the selected subtitle for handle positioning
      val selectedItem = subtitleItems.find { it.id == selectedSubtitleId }
      if (selectedItem != null && isTrackEnabled(selectedItem.track)) {
        trackMetricsFor(selectedItem).let { (top, bottom) ->
          Quad(selectedItem.startTimeMs, selectedItem.endTimeMs, top, bottom)
        }
      } else {
        Quad(-1L, -1L, timelineTop, timelineBottom)
      }
    } else {
      // Single subtitle mode - use textStartTime/textEndTime
      Quad(textStartTime, textEndTime, timelineTop, timelineBottom)
    }

    if (handleStartMs >= 0 && handleEndMs >= 0) {
      // Draw start handle as a rounded rectangle at the calculated position
      val startX = offset + (handleStartMs * ppm)
      if (startX > -handleWidth / 2f && startX < width + handleWidth / 2f) {
        // The drawn handle spans handleWidth / 3 (about 13 px) on each side of its time. Touch
        // uses a wider 40 px zone.
        val handleLeft = startX - (handleWidth / 3)

        val handleBgPaint = Paint().apply {
          // The start handle is white and the end handle uses the surface color, so the two can be
          // told apart.
          color = Color.WHITE
          isAntiAlias = true
          setShadowLayer(4f, 0f, 2f, "#50000000".toColorInt()) // Subtle depth
        }

        val handleBgRect = RectF(
          handleLeft,
          handleTop - 8f, // Expand slightly beyond track bounds
          startX + (handleWidth / 3),
          handleBottom + 8f
        )
        canvas.drawRoundRect(handleBgRect, 8f, 8f, handleBgPaint)

        // Handle border using theme attribute
        canvas.drawRoundRect(handleBgRect, 8f, 8f, handleStrokePaint)

        // Handle grip indicator - subtle vertical lines
        val gripPaint = Paint().apply {
          color = resolveThemeColor(R.attr.aiAccent)
          strokeWidth = 2f
          strokeCap = Paint.Cap.ROUND
          isAntiAlias = true
        }
        val gripCenterX = startX
        val gripCenterY = (handleTop + handleBottom) / 2f
        val gripTop = gripCenterY - 8f
        val gripBottom = gripCenterY + 8f

        // Draw 4 small vertical lines as grip indicator
        canvas.drawLine(gripCenterX - 6f, gripTop, gripCenterX - 6f, gripBottom, gripPaint)
        canvas.drawLine(gripCenterX - 2f, gripTop, gripCenterX - 2f, gripBottom, gripPaint)
        canvas.drawLine(gripCenterX + 2f, gripTop, gripCenterX + 2f, gripBottom, gripPaint)
        canvas.drawLine(gripCenterX + 6f, gripTop, gripCenterX + 6f, gripBottom, gripPaint)
      }

      // Draw end handle as a rounded rectangle at the calculated position
      val endX = offset + (handleEndMs * ppm)
      if (endX > -handleWidth / 2f && endX < width + handleWidth / 2f) {
        val handleLeft = endX - (handleWidth / 3)

        val handleBgPaint = Paint().apply {
          color = resolveThemeColor(R.attr.surfaceContainer)
          isAntiAlias = true
          setShadowLayer(4f, 0f, 2f, "#50000000".toColorInt()) // Subtle depth
        }

        val handleBgRect = RectF(
          handleLeft,
          handleTop - 8f, // Expand slightly beyond track bounds
          endX + (handleWidth / 3),
          handleBottom + 8f
        )
        canvas.drawRoundRect(handleBgRect, 8f, 8f, handleBgPaint)

        // Handle border using theme attribute
        canvas.drawRoundRect(handleBgRect, 8f, 8f, handleStrokePaint)

        // Handle grip indicator - subtle vertical lines
        val gripPaint = Paint().apply {
          color = resolveThemeColor(R.attr.aiAccent)
          strokeWidth = 2f
          strokeCap = Paint.Cap.ROUND
          isAntiAlias = true
        }
        val gripCenterX = endX
        val gripCenterY = (handleTop + handleBottom) / 2f
        val gripTop = gripCenterY - 8f
        val gripBottom = gripCenterY + 8f

        // Draw 4 small vertical lines as grip indicator
        canvas.drawLine(gripCenterX - 6f, gripTop, gripCenterX - 6f, gripBottom, gripPaint)
        canvas.drawLine(gripCenterX - 2f, gripTop, gripCenterX - 2f, gripBottom, gripPaint)
        canvas.drawLine(gripCenterX + 2f, gripTop, gripCenterX + 2f, gripBottom, gripPaint)
        canvas.drawLine(gripCenterX + 6f, gripTop, gripCenterX + 6f, gripBottom, gripPaint)
      }
    }
  }

  // Small internal simple quad holder
  private data class Quad(val first: Long, val second: Long, val third: Float, val fourth: Float)

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Disable interactions when duration is not loaded to prevent false touch responses
    if (duration <= 0) return false

    val viewWidth = width.toFloat()
    val currentPixelsPerMs = pixelsPerMillisecond()
    val centerX = viewWidth / 2f
    val offsetFromCenter = centerX - (currentTime * currentPixelsPerMs)

    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        val x = event.x
        val y = event.y
        lastTouchTime = event.eventTime

        // First check for track toggles
        if (multiSubtitleMode && visibleTrackCount() > 1 && hasSecondarySubtitles() && currentTime <= 500L) {
          val rulerHeight = rulerHeight()
          val timelineBottom = height.toFloat() - paddingBottom

          if (x <= toggleColumnWidthPx && y >= rulerHeight && y <= timelineBottom) {
            val trackRows = trackRows(rulerHeight, timelineBottom)
            for (i in 0 until trackRows.maxTracks) {
              val rowTop = trackRows.trackTops[i]
              val rowBottom = trackRows.trackBottoms[i]
              val centerYTrack = (rowBottom + rowTop) / 2f

              val switchLeft = toggleColumnPaddingStartPx
              val switchRight = switchLeft + switchTrackWidthPx
              val switchTop = centerYTrack - switchTrackHeightPx / 2f
              val switchBottom = centerYTrack + switchTrackHeightPx / 2f

              if (x >= switchLeft && x <= switchRight && y >= switchTop && y <= switchBottom) {
                val enabled = isTrackEnabled(i)
                animateTrackEnabled(i, !enabled)
                return true
              }
            }
          }
        }

        // Check if touching handles
        val (handleStartMs, handleEndMs) = if (multiSubtitleMode) {
          // In multi-subtitle mode, find the selected subtitle for handle positioning
          val selectedItem = subtitleItems.find { it.id == selectedSubtitleId }
          if (selectedItem != null) {
            selectedItem.startTimeMs to selectedItem.endTimeMs
          } else {
            Pair(-1L, -1L)
          }
        } else {
          // Single subtitle mode - use textStartTime/textEndTime
          textStartTime to textEndTime
        }

        val safeStart = handleStartMs >= 0

        val handleTouchWidth = handleWidth

        if (safeStart && handleEndMs >= 0) {
          val startHandleX = offsetFromCenter + (handleStartMs * currentPixelsPerMs)
          val endHandleX = offsetFromCenter + (handleEndMs * currentPixelsPerMs)

          // Check handle hit zones for drag detection
          if (startHandleX > -handleWidth / 2f && startHandleX < width + handleWidth / 2f && kotlin.math.abs(x - startHandleX) < handleTouchWidth) {
            draggingStart = true
            dragStartScale = currentPixelsPerMs
            dragStartOffset = offsetFromCenter
            // A listener exception is swallowed so it cannot abort the gesture.
            try { onHandleDragStateChanged?.invoke(true) } catch (_: Exception) {}
            return true
          }
          if (endHandleX > -handleWidth / 2f && endHandleX < width + handleWidth / 2f && kotlin.math.abs(x - endHandleX) < handleTouchWidth) {
            draggingEnd = true
            dragStartScale = currentPixelsPerMs
            dragStartOffset = offsetFromCenter
            try { onHandleDragStateChanged?.invoke(true) } catch (_: Exception) {}
            return true
          }
        }

        val rulerHeight = rulerHeight()
        val timelineBottom = height.toFloat() - paddingBottom

        var hitSubtitle: SubtitleItem? = null
        if (multiSubtitleMode) {
          val top = rulerHeight()
          val bottom = height.toFloat() - paddingBottom
          if (y in top..bottom && x >= 0f) {
            val visibleRangeMs = visibleRange(currentPixelsPerMs, offsetFromCenter)
            val visibleSubtitles = subtitlesInRange(visibleRangeMs)
            if (visibleSubtitles.isNotEmpty()) {
              val sortedForLayout = visibleSubtitles.sortedWith(compareBy({ it.startTimeMs }, { it.id }))
              val tilingRows = mutableListOf<Long>()
              var maxTracksNeeded = 1
              val trackMap = mutableMapOf<String, Int>()
              for (item in sortedForLayout) {
                var placed = false
                for (i in tilingRows.indices) {
                  if (item.startTimeMs >= tilingRows[i]) {
                    tilingRows[i] = item.endTimeMs
                    placed = true
                    trackMap[item.id] = i
                    break
                  }
                }
                if (!placed) {
                  tilingRows.add(item.endTimeMs)
                  val newTrack = tilingRows.size - 1
                  trackMap[item.id] = newTrack
                  maxTracksNeeded = maxOf(maxTracksNeeded, tilingRows.size)
                }
              }
              val actualTracksInUse = min(maxTracksNeeded, maxVisibleTracks)
              val verticalSpace = bottom - top
              val globalTrackHeight = verticalSpace / actualTracksInUse
              val globalMinorGapPx = if (actualTracksInUse > 1) 4f else 0f

              for (item in visibleSubtitles) {
                val trackIndex = if (multiSubtitleMode) {
                  minOf(item.track, actualTracksInUse - 1)
                } else {
                  minOf(trackMap[item.id] ?: 0, actualTracksInUse - 1)
                }
                if (!isTrackEnabled(item.track)) continue
                val trackTop = top + (trackIndex * globalTrackHeight)
                val trackBottom = trackTop + globalTrackHeight - globalMinorGapPx
                val startX = offsetFromCenter + item.startTimeMs * currentPixelsPerMs
                var endX = offsetFromCenter + item.endTimeMs * currentPixelsPerMs
                // Widening to minSubtitleWidthPx plus the hit padding keeps very short subtitles
                // tappable. The first match in list order wins.
                if (endX - startX < minSubtitleWidthPx) {
                  endX = startX + minSubtitleWidthPx
                }
                if (x >= startX - subtitleHitPaddingX && x <= endX + subtitleHitPaddingX &&
                  y >= trackTop - subtitleHitPaddingY && y <= trackBottom + subtitleHitPaddingY) {
                  hitSubtitle = item
                  break
                }
              }
            }
          }
        }

        // Check for subtitle selection on lower area
        if (hitSubtitle != null) {
          // Delay selection until ACTION_UP and skip if user drags to scrub
          pendingSubtitle = hitSubtitle
          tapPending = true
          touchDownX = x
          touchDownY = y
          return true
        }

        // Check if touching lower area for scrubbing
        if (y >= rulerHeight && y <= timelineBottom && x >= 0) {

          // Don't intercept if touching near the handles
          if (safeStart && handleEndMs >= 0) {
            // Touches 40-60 px from a handle are declined. Since this is ACTION_DOWN, the rest of
            // that gesture is not delivered here.
            val nearHandle = handleTouchWidth * 1.5f
            val hitStart = kotlin.math.abs(x - (offsetFromCenter + handleStartMs * currentPixelsPerMs)) < nearHandle
            val hitEnd = kotlin.math.abs(x - (offsetFromCenter + handleEndMs * currentPixelsPerMs)) < nearHandle
            if (hitStart || hitEnd) return false
          }

          // Scrubbing does not start here. It starts in ACTION_MOVE once the finger passes
          // dragStartThreshold.
          touchDownX = x
          return true
        }
        return false
      }
      MotionEvent.ACTION_MOVE -> {
        val nowX = event.x
        val nowY = event.y
        val nowTs = event.eventTime
        // Floored at 1 ms so the velocity division never divides by zero.
        val dt = (nowTs - lastTouchTime).coerceAtLeast(1).toFloat()
        // If a subtitle is pending selection, only start scrubbing when finger moved beyond slop
        if (tapPending && pendingSubtitle != null) {
          val dx = nowX - touchDownX
          val dy = nowY - touchDownY
          val dist = kotlin.math.sqrt(dx * dx + dy * dy)
          if (dist > tapSlop) {
            // Cancel pending selection; user intends drag/scrub
            tapPending = false
            pendingSubtitle = null
            // Reset touchDown so scrub calculation uses current point and avoids a jump
            touchDownX = nowX
          }
        }
        if (scrubbing) {
          // Drag finger = move the timeline under a fixed playhead marker
          // Drag right moves time backward, drag left moves time forward
          val dx = nowX - touchDownX
          // Velocity is in px/ms and only picks the multiplier: 30 px in 10 ms is 3 px/ms, giving
          // 2x.
          val velocity = (kotlin.math.abs(dx) / dt)
          // Dynamic acceleration based on gesture speed
          val speedFactor = when {
            velocity > 2.0f -> 2.0f
            velocity > 1.0f -> 1.5f
            velocity > 0.5f -> 1.2f
            else -> 1.0f
          }
          // Converts pixels to milliseconds against the scale captured at scrub start. Dragging 20
          // px left at 0.2 px/ms and 1x advances 100 ms.
          val pixelDelta = (-dx) * (scrubScale * speedFactor) / dragStartScale
          val newTime = (currentTime + pixelDelta.toLong()).let { t ->
            if (duration <= 0) 0L else t.coerceIn(0L, duration)
          }
          // Writes the backing field. The currentTime setter would zero dragStartScale, which is
          // the divisor above.
          currentTimeMs = newTime
          touchDownX = nowX
          // Both anchors advance each move, so dx and dt are per-event increments.
          lastTouchTime = nowTs
          onTimeChanged?.invoke(currentTime)
          invalidate()
          return true
        }
        if (draggingStart || draggingEnd) {
          // Inverts the mapping with anchors fixed at touch down. With offset -60 and scale 0.2, x
          // = 540 gives 3000 ms.
          val docTime = ((nowX - dragStartOffset) / dragStartScale).toLong()
          if (multiSubtitleMode) {
            // Multi-subtitle mode - get current selected subtitle data
            val currentSubtitle = subtitleItems.find { it.id == selectedSubtitleId }
            if (currentSubtitle != null) {
              val subtitleTrack = currentSubtitle.track

              // Find subtitles on the same track (anti-overlap constraint)
              val sameTrackSubs = subtitleItems.filter { subtitle ->
                val itemTrack = if (subtitle.track > 0) subtitle.track else trackIndexOf(subtitle)
                itemTrack == subtitleTrack
              }.sortedWith(compareBy({ it.startTimeMs }, { it.id }))

              val currentIndex = sameTrackSubs.indexOfFirst { it.id == currentSubtitle.id }

              if (draggingStart) {
                // Clamp start time: after the previous subtitle on the same track and at least 500ms before current end
                val prevEnd = if (currentIndex > 0) sameTrackSubs[currentIndex - 1].endTimeMs else 0L
                var newStart = prevEnd
                val latestStart = currentSubtitle.endTimeMs - 500 // Minimum 500ms duration
                if (latestStart > prevEnd) {
                  newStart = docTime.coerceIn(prevEnd, latestStart)
                }

                // In multi mode the new timing is only reported. The bar moves once the caller
                // passes updated items to setSubtitleItems.
                onTextTimingChanged?.invoke(newStart, currentSubtitle.endTimeMs)
              } else if (draggingEnd) {
                // Clamp end time: at least 500ms after current start and before next subtitle on same track
                val nextStart = if (currentIndex >= 0 && currentIndex < sameTrackSubs.size - 1) sameTrackSubs[currentIndex + 1].startTimeMs else duration
                var newEnd = currentSubtitle.startTimeMs + 500 // Minimum 500ms duration
                if (nextStart > newEnd) {
                  newEnd = docTime.coerceIn(newEnd, nextStart)
                }

                onTextTimingChanged?.invoke(currentSubtitle.startTimeMs, newEnd)
              }
            }
          } else {
            if (draggingStart) {
              // With an end at or below 500 ms the start is pinned to 0. Otherwise it stays at
              // least 500 ms before the end.
              val newStart = if (textEndTime <= 500) 0L else docTime.coerceIn(0L, textEndTime - 500)
              textStartTime = newStart
              onTextTimingChanged?.invoke(textStartTime, textEndTime)
            } else if (draggingEnd) {
              // The end stays at least 500 ms after the start, even past duration when the media
              // is too short.
              val newEnd = if (duration <= textStartTime + 500) textStartTime + 500 else docTime.coerceIn(textStartTime + 500, duration)
              textEndTime = newEnd
              onTextTimingChanged?.invoke(textStartTime, textEndTime)
            }
          }
          invalidate()
          return true
        }
        // If neither scrubbing nor dragging handles, start scrubbing once the finger moved far enough
        if (!draggingStart && !draggingEnd) {
          val dx = kotlin.math.abs(nowX - touchDownX)
          if (dx > dragStartThreshold) {
            // Cancel any pending selection when user starts interacting with the timescale
            if (tapPending) {
              tapPending = false
              pendingSubtitle = null
            }
            // Start scrubbing
            scrubbing = true
            dragStartScale = currentPixelsPerMs
            dragStartOffset = offsetFromCenter
            // Process the movement immediately, at reduced sensitivity
            val dxImmediate = nowX - touchDownX
            val velocity = (kotlin.math.abs(dxImmediate) / dt)
            val speedFactor = when {
              velocity > 2.0f -> 2.0f
              velocity > 1.0f -> 1.5f
              velocity > 0.5f -> 1.2f
              else -> 1.0f
            }
            val pixelDelta = (-dxImmediate) * (dragScale * speedFactor) / dragStartScale
            val newTime = (currentTime + pixelDelta.toLong()).let { t ->
              if (duration <= 0) 0L else t.coerceIn(0L, duration)
            }
            currentTimeMs = newTime
            touchDownX = nowX
            lastTouchTime = nowTs
            onTimeChanged?.invoke(currentTime)
            invalidate()
          }
          // Returns true below the threshold too, so later moves keep arriving.
          return true
        }
        return false
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        // If this was a tap (no scrub/drag) and we have a pending subtitle, select it
        if (event.action == MotionEvent.ACTION_UP && !scrubbing && !draggingStart && !draggingEnd && tapPending && pendingSubtitle != null) {
          onSubtitleSelected?.invoke(pendingSubtitle!!.id)
          invalidate()
        }
        val wasDraggingHandles = draggingStart || draggingEnd
        scrubbing = false
        draggingStart = false
        draggingEnd = false
        tapPending = false
        pendingSubtitle = null
        // All gesture state is cleared on both up and cancel, so the next ACTION_DOWN starts
        // fresh.
        dragStartScale = 0f
        dragStartOffset = 0f
        lastTouchTime = 0L
        parent?.requestDisallowInterceptTouchEvent(false)
        if (wasDraggingHandles) {
          // The drag-end notice is sent only if a drag-start notice was sent for this gesture.
          try { onHandleDragStateChanged?.invoke(false) } catch (_: Exception) {}
        }
        return true
      }
    }
    return false
  }

  fun pixelsPerMillisecond(): Float {
    // If we have a fixed pixelsPerSecond set, use that
    if (pixelsPerSecond != null) {
      // A fixed scale overrides zoom: 200 px/s is 0.2 px/ms.
      return pixelsPerSecond!! / 1_000f
    }

    // Otherwise fall back to the zoom-based calculation
    if (duration <= 0) return 0f
    // The view width spans duration * zoomFactor milliseconds.
    return width.toFloat() / (duration * zoomFactor)
  }

  /**
   * Calculate the track a subtitle item is drawn on.
   * In multi-subtitle mode this is the item's own track, clamped to the lanes in use.
   */
  private fun trackIndexOf(subtitle: SubtitleItem): Int {
    // Single track mode: always zero so we never attempt to access alternate lanes.
    if (!multiSubtitleMode) return DEFAULT_TRACK_INDEX

    // Replicate the tiling algorithm used when rendering.
    val sortedForLayout = subtitleItems.sortedWith(compareBy({ it.startTimeMs }, { it.id }))
    val layoutTracks = mutableListOf<Long>()
    val trackMap = mutableMapOf<String, Int>()
    var maxTracksNeeded = 1

    for (item in sortedForLayout) {
      var placed = false
      for (i in layoutTracks.indices) {
        if (item.startTimeMs >= layoutTracks[i]) {
          layoutTracks[i] = item.endTimeMs
          placed = true
          trackMap[item.id] = i
          break
        }
      }
      if (!placed) {
        layoutTracks.add(item.endTimeMs)
        val newTrackIndex = layoutTracks.size - 1
        trackMap[item.id] = newTrackIndex
        maxTracksNeeded = kotlin.math.max(maxTracksNeeded, layoutTracks.size)
      }
    }

    // The lane cap comes from tiling all items and maxVisibleTracks. Track 2 with 2 lanes maps to
    // lane 1.
    val tracksInUse = kotlin.math.min(maxTracksNeeded, maxVisibleTracks)
    return if (multiSubtitleMode) {
      min(subtitle.track, tracksInUse - 1)
    } else {
      min(trackMap[subtitle.id] ?: DEFAULT_TRACK_INDEX, tracksInUse - 1)
    }
  }

  /**
   * Top and bottom of the lane a subtitle is drawn in.
   */
  private fun trackMetricsFor(subtitle: SubtitleItem): Pair<Float, Float> {
    // Single-track path: the subtitle uses the full timeline height.
    if (!multiSubtitleMode) {
      return timelineTop to timelineBottom
    }

    // Uses timelineTop/Bottom from the last onDraw, so results are meaningful only after a draw.
    val visibleTracks = tracksInUseDrawn
    val trackHeight = (timelineBottom - timelineTop) / visibleTracks
    // Keep a visible gap between subtitle rows so stacked items remain legible.
    val spacing = if (visibleTracks > 1) 4f else 0f
    // Clamp to the last visible lane
    val trackTop = min(subtitle.track, visibleTracks - 1) * trackHeight + timelineTop
    val trackBottom = trackTop + trackHeight - spacing

    return trackTop to trackBottom
  }

  fun resolveThemeColor(attr: Int): Int {
    val typed = TypedValue()
    // resolveRefs = true follows references, so data holds the final value rather than a reference
    // id.
    context.theme.resolveAttribute(attr, typed, true)
    return typed.data
  }

  /**
   * Custom pixels per second for timeline scaling.
   * When set, this overrides the automatic zoom calculation.
   */
  var pixelsPerSecond: Float? = 200f // Default to 200px/s
    private set

  fun setPixelsPerSecond(value: Float) {
    pixelsPerSecond = value
    invalidate()
  }

  /**
   * Returns the track alpha for a given track index (defaults to enabled/disabled when missing).
   */
  private fun trackAlpha(i: Int): Float = trackAlphas[i] ?: if (isTrackEnabled(i)) 1f else 0f


}
