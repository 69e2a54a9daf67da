/*
 * Draws timed subtitles over a video frame and lets the user select and drag them by touch. Items
 * live in a SubtitleListManager: setters replace or update them, and each change of
 * currentVideoTime, track filter or videoSize asks for a redraw. Both onDraw and onTouchEvent work
 * inside contentRect, the letterboxed area the video fills, and both apply the same enabledTracks
 * filter in multiSubtitleMode, so only drawn items can be hit. A drag runs in three steps:
 * ACTION_DOWN hit-tests, selects and records a grab offset, ACTION_MOVE repositions the selected
 * item in normalized coordinates, and ACTION_UP or ACTION_CANCEL ends it. Font sizes, paddings and
 * shadows are scaled from videoSize pixels to contentRect pixels.
 */
package dorvaren.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import android.view.View
import app.ui2.SubtitleListManager
import kotlin.math.ceil
import kotlin.math.max

class TextOverlayView(
    context: Context, attrs: AttributeSet?
) : View(context, attrs, 0) {

    // Text configuration
    private var textStyle = TextStyle()

    // Current video playback time in milliseconds
    var currentVideoTime: Long = 0
        set(value) {
            // Every assignment requests a redraw, so advancing playback time is what moves
            // subtitles in and out of view and moves the karaoke highlight.
            field = value
            invalidate()
        }
    val textStartTime: Long = 0
    val textEndTime: Long = 3000

    var onTextTapped: (() -> Unit)? = null
    var text = "Sample Text"
        set(value) {
            field = value
            // Keeps textStyle's text equal to this property; setTextStyle assigns text after
            // replacing the style, so this copy runs against the new style.
            textStyle = textStyle.copy(text = value)
            invalidate()
        }

    // Position (normalized 0-1)
    private var textPosition = PointF(0.5f, 0.5f)

    // Drag state
    private var dragging = false
    /**
     * Offset between the finger and the grabbed item's position, in content-normalized units,
     * captured on ACTION_DOWN so ACTION_MOVE keeps the same point of the subtitle under the
     * finger.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f

    // Paints
    private val textPaint = Paint().apply {
        // Shared by hit testing and karaoke drawing; each of them sets textSize before measuring,
        // and drawing also resets color, style and shadow, so earlier settings don't carry into
        // later use.
        isAntiAlias = true
    }

    // Multi-subtitle support
    internal val subtitleManager = SubtitleListManager()
    
    // Multi-subtitle mode flag
    var multiSubtitleMode: Boolean = false
        set(value) {
            // Only when true does enabledTracks filter anything; when false every active item is
            // drawn and can be hit.
            field = value
            invalidate()
        }
    // When provided, only subtitles whose track is in this set will be drawn when in multiSubtitleMode.
    var enabledTracks: Set<Int>? = null
        set(value) {
            // null means no track filter; an empty set hides every item while multiSubtitleMode is
            // on.
            field = value
            invalidate()
        }
    
    // Optional enforcement to keep fully within video content area
    var enforceSubtitleBounds: Boolean = false

    /**
     * Letterboxed area of the view that the video occupies, recomputed on every read so it follows
     * the current view size and videoSize.
     */
    private val contentRect: RectF
        get() {
            val viewWidth = width.toFloat()
            val viewHeight = height.toFloat()
            // A zero dimension would divide by zero below; the empty rect makes onDraw and
            // onTouchEvent return early.
            if (viewWidth == 0f || viewHeight == 0f || videoSize.width == 0 || videoSize.height == 0) {
                return RectF(0f, 0f, 0f, 0f)
            }
            val vRatio = videoSize.width.toFloat() / videoSize.height.toFloat()
            val vRatioView = viewWidth / viewHeight
            // A video wider than the view fills the width with bars above and below, otherwise it
            // fills the height with bars at the sides. Example: view 1080x1920 and video 1920x1080
            // give vRatio 1.78 over 0.56, so h = 607.5, top = 656.25, and the rect spans y 656.25
            // to 1263.75.
            return if (vRatio > vRatioView) {
                val h = viewWidth / vRatio
                val top = (viewHeight - h) / 2f
                RectF(0f, top, viewWidth, top + h)
            } else {
                val w = viewHeight * vRatio
                val left = (viewWidth - w) / 2f
                RectF(left, 0f, left + w, viewHeight)
            }
        }

    // Karaoke mode: holds timed words
    private var karaokeWords: MutableList<WordWithTiming> = mutableListOf()

    // Highlight paint for karaoke
    private val highlightPaint = Paint().apply {
        isAntiAlias = true
        // Replaced by each karaoke item's karaokeHighlightColor in onDraw before any highlighted
        // word is drawn.
        color = Color.YELLOW // Default highlight color
    }

    /**
     * Logical frame size in which item font sizes, positions, paddings and shadows are expressed;
     * drawing and dragging divide the content size by it to get the scale.
     */
    var videoSize = Size(1920, 1080)
        set(value) {
            field = value
            invalidate()
        }

    // The property forms the editor uses for the subtitle list and the selection.
    var subtitleItems: List<SubtitleItem>
        /**
         * JvmName renames the accessors because the default JVM names getSubtitleItems and
         * setSubtitleItems would clash with the explicit functions of the same signatures below.
         */
        @JvmName("subtitleItemsList") get() = getSubtitleItems()
        @JvmName("replaceSubtitleItems") set(value) = setSubtitleItems(value)
    val selectedSubtitleItem: SubtitleItem?
        @JvmName("selectedItemOrNull") get() = getSelectedSubtitleItem()

    var viewSize = Size(360, 640) // Default view size
        set(value) {
            field = value
            invalidate()
        }

    fun setTextStyle(style: TextStyle) {
        textStyle = style
        // Assigning through the text setter copies the text into the style just set and
        // invalidates; the position is rebuilt as a new PointF, so later changes to the caller's
        // object don't move the text.
        text = style.text
        textPosition = PointF(style.position.x, style.position.y)
        invalidate()
    }

    /**
     * Get a copy of the normalized text position
     */
    fun getTextPosition(): PointF = PointF(textPosition.x, textPosition.y)

    /**
     * Set the normalized text position, clamped to 0-1
     */
    fun setTextPosition(position: PointF) {
        // Each axis is clamped on its own: (1.2, -0.1) becomes (1, 0).
        textPosition = PointF(position.x.coerceIn(0f, 1f), position.y.coerceIn(0f, 1f))
        invalidate()
    }

    fun setKaraokeMode(enabled: Boolean) {
        invalidate()
    }

    /**
     * Words that are not valid are dropped before storing. This list only feeds
     * getCurrentKaraokeWord and getKaraokeWords; onDraw highlights from each item's own
     * karaokeWords.
     */
    @Suppress("unused") fun setKaraokeWords(words: List<WordWithTiming>) {
        karaokeWords.clear()
        karaokeWords.addAll(words.filter { it.isValid })
        invalidate()
    }

    /**
     * Set the selected subtitle item
     */
    fun selectSubtitle(id: String?) {
        subtitleManager.selectSubtitle(id)
        invalidate()
    }

    /**
     * Get the currently selected subtitle item
     */
    fun getSelectedSubtitleItem(): SubtitleItem? = subtitleManager.selectedSubtitle

    /**
     * Update a single subtitle item by ID
     */
    fun updateSubtitleItem(id: String, item: SubtitleItem) {
        subtitleManager.updateItem(id, item)
        invalidate()
    }

    /**
     * Set all subtitle items
     */
    fun setSubtitleItems(items: List<SubtitleItem>) {
        // Refills the manager's list in place, keeping only items whose isValid() is true. The
        // selection is then reset to null for any input, list listeners are notified, and the
        // selection listener is called with null so observers see the deselection.
        val managerItems = subtitleManager.items
        managerItems.clear()
        managerItems.addAll(items.filter { it.isValid() })
        subtitleManager.selectedSubtitle = null
        subtitleManager.notifyListChanged()
        subtitleManager.selectionChangeListener?.invoke(subtitleManager.selectedSubtitle)
        invalidate()
    }

    /**
     * Get all subtitle items
     */
    fun getSubtitleItems(): List<SubtitleItem> = subtitleManager.items.toList()

    /**
     * Set per-track enabled states and update the overlay accordingly
     */
    fun setTrackEnabledStates(states: Map<Int, Boolean>) {
        // Keeps only tracks mapped to true: {0: true, 1: false} becomes {0}. Tracks missing from
        // the map are hidden just like false ones while multiSubtitleMode is on.
        enabledTracks = states.filterValues { it }.keys
        invalidate()
    }
    
    /**
     * Get per-track enabled states
     */
    fun getTrackEnabledStates(): Map<Int, Boolean> {
        // Rebuilt from the set, so only enabled tracks appear, each mapped to true; false entries
        // given to setTrackEnabledStates are not returned, and with no filter the result is an
        // empty map.
        return enabledTracks?.associateWith { true } ?: emptyMap()
    }
    
    /**
     * Get currently active subtitle items
    */
    fun getActiveSubtitleItems(): List<SubtitleItem> {
        // Not filtered by enabledTracks, so in multiSubtitleMode it can include items that onDraw
        // hides.
        return subtitleManager.findActiveItems(currentVideoTime)
    }

    /**
     * Get the currently active karaoke word
     */
    fun getCurrentKaraokeWord(): WordWithTiming? {
        // The first match in list order wins if words overlap in time; the result is null when no
        // word covers currentVideoTime or the list is empty.
        return karaokeWords.firstOrNull { it.containsTime(currentVideoTime) }
    }

    /**
     * Get all karaoke words
     */
    fun getKaraokeWords(): List<WordWithTiming> {
        return karaokeWords.toList()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // contentRect reads width and height directly, so the new size takes effect on the next
        // draw.
        viewSize = Size(w, h)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val content = contentRect
        // With no visible video area there is nothing to hit or drag, so the gesture is declined.
        if (content.width() <= 0 || content.height() <= 0) return false
        val inContent = content.contains(event.x, event.y)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Tap-to-show and drag start
                val slopPx = 30f
                // A touch outside the video only clears an existing selection. Returning false
                // when nothing is selected lets the touch reach views below, and after a declined
                // ACTION_DOWN Android sends this view no further events of that gesture.
                if (!inContent) {
                    if (subtitleManager.selectedSubtitle == null) return false
                    subtitleManager.selectSubtitle(null)
                    invalidate()
                    return true
                }

                // First, try to pick the top-most visible subtitle under the finger
                val tapX = event.x
                val tapY = event.y
                // Reversed so that items drawn later, which sit on top, are tested first; the
                // filter is the same one onDraw applies.
                val activeItems = subtitleManager.findActiveItems(currentVideoTime).asReversed()
                    // Only what onDraw shows can be hit: in multiSubtitleMode, the enabled tracks.
                    .filter { item -> enabledTracks.let { !multiSubtitleMode || it == null || it.contains(item.track) } }
                var hit: SubtitleItem? = null
                for (item in activeItems) {
                    // The hit size treats style.fontSize as a percent of content height: fontSize
                    // 5 on content 607.5 px tall gives 30.4 px.
                    val scaledFontSize = item.style.fontSize / 100f * content.height()
                    textPaint.textSize = scaledFontSize
                    val bounds = Rect()
                    textPaint.getTextBounds(item.text, 0, item.text.length, bounds)
                    // Convert bounds (left-aligned) to centered coordinates
                    val itemWidth = bounds.width().toFloat()
                    val itemHeight = bounds.height().toFloat()
                    // The box is centered on the item's normalized position, with itemLeft half
                    // the text width to the left and itemBottom half the height below, and each
                    // side then grows by slopPx. A 200 x 40 text at content point (540, 300) hits
                    // for x 410 to 670 and y 250 to 350.
                    val itemLeft = content.left + content.width() * item.position.x - itemWidth / 2f
                    val itemBottom = content.top + content.height() * item.position.y + (itemHeight / 2f)
                    val hitRect = RectF(
                        itemLeft - slopPx,
                        itemBottom - itemHeight - slopPx,
                        itemLeft + itemWidth + slopPx,
                        itemBottom + slopPx
                    )
                    if (hitRect.contains(tapX, tapY)) {
                        hit = item
                        break
                    }
                }

                if (hit != null) {
                    // dragging is set only on a hit, so ACTION_MOVE has a selected item to move;
                    // onTextTapped runs after selectSubtitle(hit.id).
                    dragging = true
                    subtitleManager.selectSubtitle(hit.id)
                    // Notify that a subtitle was selected via tap
                    onTextTapped?.invoke()
                    // Compute drag offset in normalized coordinates
                    val normX = (tapX - content.left) / content.width()
                    val normY = (tapY - content.top) / content.height()
                    // The offset is the finger position minus the item position in normalized
                    // units. A tap at 0.52 on an item at 0.50 stores 0.02, which ACTION_MOVE
                    // subtracts so the item doesn't jump to center under the finger.
                    dragOffsetX = normX - hit.position.x
                    dragOffsetY = normY - hit.position.y
                    invalidate()
                    return true
                }
                // Tapped empty space: clear the selection if there is one
                if (subtitleManager.selectedSubtitle == null) return false
                // The touch is consumed only when it clears a selection; an empty tap with nothing
                // selected passes through.
                subtitleManager.selectSubtitle(null)
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves stop updating once the finger leaves the video area. Returning false then
                // does not reset dragging, which stays set until ACTION_UP or ACTION_CANCEL.
                if (dragging && inContent) {
                    // Update text position in normalized coordinates
                    subtitleManager.selectedSubtitle?.let { selected ->
                        // Work in the content rect (the actual fitted video area)
                        val cw = content.width()
                        val ch = content.height()

                        // If selected subtitle has no visible characters, don't reposition it
                        val displayText = selected.text
                        // Empty text still consumes the move so the gesture continues, but the
                        // item keeps its position.
                        if (displayText.isEmpty()) return true

                        // The content size is truncated to whole pixels before dividing, the same
                        // formula onDraw uses for its scale.
                        val scale = minOf(
                            cw.toInt().toFloat() / videoSize.width,
                            ch.toInt().toFloat() / videoSize.height
                        )
                        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                            this.textSize = selected.resolveFontSize(videoSize.height.toFloat()) * scale
                            style = Paint.Style.FILL
                        }
                        // The layout width is the single-line text width, rounded up and at least
                        // 1 because StaticLayout needs a positive width. The first line's width
                        // plus padding on both sides gives the box used for the margins.
                        val layoutWidth = max(1, ceil(textPaint.measureText(displayText)).toInt())
                        val layout = StaticLayout.Builder
                            .obtain(displayText, 0, displayText.length, textPaint, layoutWidth)
                            .setAlignment(Layout.Alignment.ALIGN_CENTER)
                            .setLineSpacing(0f, 1f)
                            .setIncludePad(false)
                            .build()
                        val padding = if (selected.hasBackground) selected.backgroundPadding * scale else 0f
                        val lineWidth = if (layout.lineCount > 0) layout.getLineWidth(0) else layout.width.toFloat()
                        val textWidth = lineWidth + padding * 2f
                        val textHeight = layout.height + padding * 2f

                        // Compute desired normalized position assuming alignment center
                        val desiredNormX = (event.x - content.left) / cw - dragOffsetX
                        val desiredNormY = (event.y - content.top) / ch - dragOffsetY
                        // Margins are half the box in normalized units: a 540 px wide box in 1080
                        // px of content gives 0.25, so x may range from 0.25 to 0.75.
                        val marginNormX = textWidth / 2f / cw
                        val marginNormY = textHeight / 2f / ch

                        // Keep position relative to content rect, but allow center positioning
                        val minX = marginNormX
                        val maxX = 1f - marginNormX
                        val minY = marginNormY
                        val maxY = 1f - marginNormY

                        // With enforceSubtitleBounds on, a box that fits is clamped fully inside
                        // the content, and an axis where the box is larger than the content (min
                        // above max) keeps its current value. With it off, only the center is kept
                        // within 0 to 1.
                        val clampedX = when {
                            enforceSubtitleBounds && minX <= maxX -> desiredNormX.coerceIn(minX, maxX)
                            enforceSubtitleBounds -> selected.position.x
                            else -> desiredNormX.coerceIn(0f, 1f)
                        }
                        val clampedY = when {
                            enforceSubtitleBounds && minY <= maxY -> desiredNormY.coerceIn(minY, maxY)
                            enforceSubtitleBounds -> selected.position.y
                            else -> desiredNormY.coerceIn(0f, 1f)
                        }

                        val updated = PointF(clampedX, clampedY)
                        // Update in our list only
                        val itemId = selected.id
                        // The item is looked up again by id and updated from that current copy
                        // through clampPosition; if the id is no longer in the list, nothing
                        // changes.
                        val current = subtitleManager.items.find { it.id == itemId }
                        if (current != null) {
                            subtitleManager.updateItem(itemId, current.clampPosition(updated))
                        }
                        invalidate()
                    }
                    return true
                }
                return false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only the end of a drag is consumed; an up after a touch that started no drag
                // returns false.
                if (dragging) {
                    dragging = false
                    invalidate()
                    return true
                }
                return false
            }
        }
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val content = contentRect
        // Nothing is drawn until both the view and the video have a size.
        if (content.width() <= 0 || content.height() <= 0) return

        // Limit drawing to the content rect
        canvas.save()
        // Clipping keeps outlines, shadows and backgrounds out of the letterbox bars; the matching
        // restore is the last call of this method.
        canvas.clipRect(content)

        // Get active subtitle items from the list
        val activeItems = subtitleManager.findActiveItems(currentVideoTime)

        // Apply per-track filter if provided (multi-subtitle mode only)
        val filter = enabledTracks
        // Same filter as the ACTION_DOWN hit test; when multiSubtitleMode is off, every active
        // item is drawn whatever its track.
        val filtered = activeItems.filter { item ->
            !multiSubtitleMode || filter == null || filter.contains(item.track)
        }
        
        // Items are drawn in list order, so later ones paint over earlier ones, which is why the
        // hit test walks the list reversed. Karaoke items that have words take the word-by-word
        // path; all others take the StaticLayout path.
        filtered.forEach { item ->
            if (item.isKaraoke && item.karaokeWords.isNotEmpty()) {
                // Draw karaoke subtitle with word highlighting

                // Calculate the scale from video to content size
                val scale = minOf(
                    content.width().toInt().toFloat() / videoSize.width,
                    content.height().toInt().toFloat() / videoSize.height
                )

                // Draw karaoke text with individual word highlighting
                var currentX = 0f
                // The shared textPaint and highlightPaint are fully reconfigured below for each
                // karaoke item, because a previous item or the hit test may have changed them.
                val paint = textPaint
                // Calculate proper font size for karaoke subtitles using the same logic as regular subtitles
                val fontSizePx = item.resolveFontSize(videoSize.height.toFloat()) * scale
                // Calculate stroke width for karaoke text using percentage if enabled
                val strokeW = if (item.style.strokeWidthPercent > 0f) {
                    // A positive strokeWidthPercent makes the outline follow the font size: 40 px
                    // text at 5 percent gives a 2 px stroke. Otherwise the absolute strokeWidth is
                    // used without scaling.
                    fontSizePx * (item.style.strokeWidthPercent / 100f)
                } else {
                    item.style.strokeWidth
                }

                // Configure base text paint
                paint.color = item.style.color
                paint.strokeWidth = 0f
                paint.style = Paint.Style.FILL
                // Shadow radius and offsets are used as given here, while the regular path
                // multiplies them by scale.
                paint.setShadowLayer(item.style.shadowRadius, item.style.shadowX, item.style.shadowY, item.style.shadowColor)
                paint.textSize = fontSizePx
                
                // Configure highlight paint
                highlightPaint.color = item.style.karaokeHighlightColor
                highlightPaint.strokeWidth = 0f
                highlightPaint.style = Paint.Style.FILL
                highlightPaint.setShadowLayer(item.style.shadowRadius, item.style.shadowX, item.style.shadowY, item.style.shadowColor)
                highlightPaint.textSize = fontSizePx
                
                // Configure stroke paint
                val strokePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = item.style.strokeColor
                    textSize = fontSizePx
                    style = Paint.Style.STROKE
                    strokeWidth = strokeW
                    strokeJoin = item.style.strokeJoin
                    strokeCap = item.style.strokeCap
                }

                // Calculate total width for positioning
                var totalWidth = 0f
                // The gap between words is 20 percent of the font size and is counted only between
                // words. Words 100, 80 and 120 px wide at 40 px font give 8 px gaps, a totalWidth
                // of 316, and a first word starting 158 px left of the center.
                val spaceWidth = fontSizePx * 0.2f
                item.karaokeWords.forEachIndexed { index, wordWithTiming ->
                    val word = try {
                        wordWithTiming.text
                    } catch (@Suppress("SwallowedException") e: Exception) {
                        null
                    }
                    // A word whose text access throws adds no width, but its gap is still counted.
                    val wordToMeasure = word
                    if (wordToMeasure != null) {
                        totalWidth += paint.measureText(wordToMeasure)
                    }
                    if (index < item.karaokeWords.size - 1) {
                        totalWidth += spaceWidth
                    }
                }

                // Calculate starting position
                val normalizedX = item.position.x
                val normalizedY = item.position.y
                val xScaled = content.left + content.width() * normalizedX
                val yScaled = content.top + content.height() * normalizedY
                // yScaled serves as the text baseline, so the item's vertical position marks the
                // baseline rather than the middle of the line.
                currentX = xScaled - totalWidth / 2f

                // Draw background if enabled
                if (item.hasBackground) {
                    val textBounds = Rect()
                    // The background takes its size from the bounds of item.text in the karaoke
                    // paint. It starts at the first word's x, has yScaled as its bottom edge, and
                    // uses padding and corner radius multiplied by scale.
                    paint.getTextBounds(item.text, 0, item.text.length, textBounds)
                    val backgroundPaint = Paint()
                    backgroundPaint.color = item.backgroundColor
                    // Setting alpha after color replaces the color's own alpha with
                    // backgroundOpacity times 255, so 0.5 gives 127.
                    backgroundPaint.alpha = (item.backgroundOpacity * 255).toInt()
                    backgroundPaint.style = Paint.Style.FILL
                    
                    val padding = item.backgroundPadding * scale
                    val backgroundRect = RectF(
                        currentX - padding,
                        yScaled - textBounds.height() - padding,
                        currentX + textBounds.width() + padding,
                        yScaled + padding
                    )
                    
                    if (item.cornerRadius > 0) {
                        canvas.drawRoundRect(backgroundRect, item.cornerRadius * scale, item.cornerRadius * scale, backgroundPaint)
                    } else {
                        canvas.drawRect(backgroundRect, backgroundPaint)
                    }
                }

                // Draw each word with appropriate highlighting
                item.karaokeWords.forEachIndexed { index, wordWithTiming ->
                    val word = try {
                        wordWithTiming.text
                    } catch (@Suppress("SwallowedException") e: Exception) {
                        null
                    }
                    val wordToDraw = word
                    if (wordToDraw != null) {
                        val isCurrentWord = try {
                            wordWithTiming.containsTime(currentVideoTime)
                        } catch (@Suppress("SwallowedException") e: Exception) {
                            false
                        }
                        // With karaokeUseBackground, the current word keeps the normal text color
                        // and gets a filled box behind it instead of the highlight color.
                        val currentPaint = if (isCurrentWord && !item.style.karaokeUseBackground) {
                            highlightPaint // Use highlight color for current word (text-only mode)
                        } else {
                            paint // Use normal color for other words or background mode
                        }

                        // Draw background for current word if using background mode
                        if (isCurrentWord && item.style.karaokeUseBackground) {
                            val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                color = item.style.karaokeHighlightBackgroundColor
                                alpha = 255 // 100% opaque
                                style = Paint.Style.FILL
                            }
                            
                            // The box spans ascent to descent around the baseline.
                            // backgroundPadding and cornerRadius are used as given here, not
                            // multiplied by scale.
                            val fontMetrics = currentPaint.fontMetrics
                            val wordWidth = currentPaint.measureText(wordToDraw)
                            val highlightRect = RectF(
                                currentX - item.backgroundPadding,
                                yScaled + fontMetrics.ascent - item.backgroundPadding,
                                currentX + wordWidth + item.backgroundPadding,
                                yScaled + fontMetrics.descent + item.backgroundPadding
                            )
                            
                            if (item.cornerRadius > 0) {
                                canvas.drawRoundRect(highlightRect, item.cornerRadius, item.cornerRadius, backgroundPaint)
                            } else {
                                canvas.drawRect(highlightRect, backgroundPaint)
                            }
                        }

                        // Draw stroke if enabled
                        if (strokeW > 0 && item.style.strokeColor != 0) {
                            // The outline is drawn first so the fill drawn on top covers its inner
                            // half; a strokeColor of 0 skips it.
                            canvas.drawText(wordToDraw, currentX, yScaled, strokePaint)
                        }

                        // Draw main word
                        canvas.drawText(wordToDraw, currentX, yScaled, currentPaint)
                        
                        // Update X position for next word
                        currentX += currentPaint.measureText(wordToDraw) + spaceWidth
                    }
                }
            } else {
                // Draw regular subtitle
                // Transform logical (video) coordinates into view coordinates
                val contentWidth = content.width().toInt().toFloat()
                val contentHeight = content.height().toInt().toFloat()
                val scale = minOf(contentWidth / videoSize.width, contentHeight / videoSize.height)
                // contentRect already has the video's aspect ratio, so tx and ty only absorb the
                // truncation. Content 1080 x 607.5 truncates to 607, scale = min(0.5625, 0.5620) =
                // 0.5620, tx = (1080 - 1079.1) / 2 = 0.44 and ty = 0.
                val tx = (contentWidth - videoSize.width * scale) / 2f
                val ty = (contentHeight - videoSize.height * scale) / 2f

                val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                paint.textSize = 0f
                paint.color = item.style.color
                paint.style = Paint.Style.FILL
                paint.typeface = Typeface.DEFAULT_BOLD
                // The font size resolved against the video height is multiplied by scale, the same
                // size ACTION_MOVE uses to measure the drag box.
                val logicalFontSize = item.resolveFontSize(videoSize.height.toFloat())
                val fontSizePx = logicalFontSize * scale
                paint.textSize = fontSizePx
                // Draw shadow (scaled)
                if (item.style.shadowRadius > 0) {
                    // Shadow radius and offsets are multiplied by scale so they stay in proportion
                    // to the text; a radius of zero or less clears any shadow on this fresh paint.
                    paint.setShadowLayer(item.style.shadowRadius * scale, item.style.shadowX * scale, item.style.shadowY * scale, item.style.shadowColor)
                } else {
                    paint.clearShadowLayer()
                }
                // Calculate stroke width using percentage if enabled
                val strokeW = if (item.style.strokeWidthPercent > 0f) {
                    fontSizePx * (item.style.strokeWidthPercent / 100f)
                } else {
                    item.style.strokeWidth
                }

                // Build a centered layout for the text in view space
                val textContent = item.text
                // The width is the single-line width rounded up and at least 1, so the centered
                // layout's width matches the measured text width.
                val textWidth = max(1, ceil(paint.measureText(textContent)).toInt())
                val layout = StaticLayout.Builder
                    .obtain(textContent, 0, textContent.length, paint, textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(false)
                    .build()

                // Calculate position for the layout
                val logicalPoint = item.resolvePosition(videoSize.width.toFloat(), videoSize.height.toFloat())
                // The position is resolved in video coordinates, then mapped by scale, the small
                // tx and ty, and the content origin.
                val xLogical = logicalPoint.x
                val yLogical = logicalPoint.y
                val xViewRaw = content.left + (xLogical * scale + tx)
                val yViewRaw = content.top + (yLogical * scale + ty)

                val viewX = xViewRaw - (layout.width / 2f)
                // Subtracting half the layout width and half its height puts the layout's center
                // on the resolved point: a 300 x 50 layout at (540, 900) starts at (390, 875).
                val viewY = yViewRaw + (layout.height / 2f) - layout.height

                // Snap to whole pixels
                val drawX = Math.round(viewX).toFloat()
                // Both the background and the text use this rounded corner, so they stay aligned.
                val drawY = Math.round(viewY).toFloat()

                // Draw background if enabled
                if (item.hasBackground) {
                    val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = item.backgroundColor
                        // Opacity becomes alpha kept within 0 to 255, so 0.5 gives 127 and values
                        // above 1 give 255.
                        alpha = (item.backgroundOpacity * 255).toInt().coerceIn(0, 255)
                        style = Paint.Style.FILL
                    }
                    
                    val padding = item.backgroundPadding * scale
                    val backgroundRect = RectF(
                        drawX - padding,
                        drawY - padding,
                        drawX + layout.width + padding,
                        drawY + layout.height + padding
                    )
                    
                    val actualRadius = if (item.cornerRadius > 0) item.cornerRadius * scale else 0f
                    if (actualRadius > 0) {
                        canvas.drawRoundRect(backgroundRect, actualRadius, actualRadius, backgroundPaint)
                    } else {
                        canvas.drawRect(backgroundRect, backgroundPaint)
                    }
                }

                canvas.save()
                // Translating lets StaticLayout draw at its own origin; the matching restore comes
                // right after the main text.
                canvas.translate(drawX, drawY)
                
                // Draw stroke (outline) if enabled
                if (strokeW > 0 && item.style.strokeColor != 0) {
                    // The layout keeps the paint it was built with, so switching that paint to
                    // STROKE and drawing the same layout draws the outline. The saved properties
                    // are restored afterwards so the second draw fills with the text color.
                    val originalColor = paint.color
                    val originalStyle = paint.style
                    val originalStrokeWidth = paint.strokeWidth
                    val originalStrokeJoin = paint.strokeJoin
                    val originalStrokeCap = paint.strokeCap
                    
                    paint.color = item.style.strokeColor
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = strokeW
                    paint.strokeJoin = item.style.strokeJoin
                    paint.strokeCap = item.style.strokeCap
                    
                    layout.draw(canvas)
                    
                    // Restore original paint properties
                    paint.color = originalColor
                    paint.style = originalStyle
                    paint.strokeWidth = originalStrokeWidth
                    paint.strokeJoin = originalStrokeJoin
                    paint.strokeCap = originalStrokeCap
                }
                
                // Draw main text
                layout.draw(canvas)
                canvas.restore()
            }
        }
        // Undoes the clip to contentRect set at the start.
        canvas.restore()
    }
}
