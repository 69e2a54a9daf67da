/*
 * Builds the subtitle style panel: four tabbed sub-panels (edit text, font, background, position)
 * whose controls feed the shared style field through listener objects, plus a color picker dialog.
 * bindSubtitle copies a chosen subtitle into style and then writes it back into the views, with
 * updatingUi raised for the length of that write. Edits reach the editor through the callback
 * fields, chiefly onStyleChanged via notifyStyleChanged, which also sets styleChanged. Views are
 * looked up again on each call, and the methods that need them return early or skip their view
 * work when the fragment has no view.
 */
package app.ui2

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import app.bridge.ActionDispatcher
import app.text.TextInputWatcher
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import app.base.BaseFragment
import dorvaren.app.R
import dorvaren.app.SubtitleItem
import dorvaren.app.TextStyle
import dorvaren.app.VideoEditorActivity
import kotlin.jvm.internal.Ref

class TextStyleFragment : BaseFragment() {
    /**
     * The style being edited; bindSubtitle replaces it with a new object from copy(), so
     * references taken earlier keep pointing at the old style.
     */
    @JvmField
    var style: TextStyle = TextStyle()
    /**
     * True only while bindSubtitle writes the style into the controls.
     */
    @JvmField
    var updatingUi = false
    /**
     * Marks that the style was edited since the current subtitle was bound.
     */
    var styleChanged = false
    /**
     * Id of the last subtitle bound; bindSubtitle compares the incoming id with it to decide
     * whether styleChanged is reset.
     */
    var currentSubtitleKey: String? = null

    /**
     * Receives the whole current style each time notifyStyleChanged runs.
     */
    var onStyleChanged: ((TextStyle) -> Unit)? = null
    var onOutlineChanged: (() -> Unit)? = null
    var onPositionChanged: ((TextStyle) -> Unit)? = null
    var onTextInputDone: (() -> Unit)? = null
    var onDialogClosed: (() -> Unit)? = null

    var isStarted = false

    // The editor's names: it calls this fragment its layer panel.
    var onTranslateRequested: ((String) -> Unit)? = null
    var onAddSubtitle: (() -> Unit)? = null
    var onSelectAtPlayhead: (() -> SubtitleItem?)? = null
    /**
     * Its setter is private, so only setSelectedSubtitle writes it.
     */
    var selectedSubtitle: SubtitleItem? = null
        private set

    /** The editor's selection: a subtitle is bound to the panel, none leaves the style as it is. */
    fun setSelectedSubtitle(item: SubtitleItem?) {
        selectedSubtitle = item
        if (item != null) bindSubtitle(item)
    }

    /**
     * Member shorthand for the companion function, so code inside the class need not pass the
     * fragment.
     */
    fun notifyStyleChanged() = notifyStyleChanged(this)

    /**
     * Passes false, so the inflated layout is returned without being attached to container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): View {
        return inflater.inflate(R.layout.fragment_text_style_layout, container, false)
    }

    /**
     * Wires every control once per view: insets, tabs, text input, seekbars and color buttons,
     * then syncs the background section with style. Lookups made with ?. tolerate a control that
     * is absent from the layout. The others are used without a null check, so those controls must
     * be present.
     */
    override fun onViewCreated(view: View) {
        val editPanel = view.findViewById<LinearLayout>(R.id.panelEdit)
        val sheetScroll = view.findViewById<NestedScrollView>(R.id.editSheetScroll)
        val input = view.findViewById<TextInputEditText>(R.id.textInput)

        // The edit sheet is looked up in the host activity; when the host is not a
        // VideoEditorActivity or has no such view, the insets listener goes on the fragment view
        // instead.
        val editSheet = (activity as? VideoEditorActivity)?.findViewById<View>(R.id.editSheet)
        val insetsTarget = editSheet ?: view
        // A view holds a single insets listener. When insetsTarget is the fragment view, the listener
        // set a few lines below replaces this one.
        ViewCompat.setOnApplyWindowInsetsListener(insetsTarget, StylePanelInsetsListener(this, editPanel, sheetScroll, editSheet, input, view))

        val appBar = view.findViewById<AppBarLayout>(R.id.appBar)
        val scroll = view.findViewById<NestedScrollView>(R.id.editSheetScroll)
        ViewCompat.setOnApplyWindowInsetsListener(view, ActionDispatcher(scroll, 27))

        // Panel tabs
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        val panelEdit = view.findViewById<View>(R.id.panelEdit)
        val panelFont = view.findViewById<View>(R.id.panelFont)
        val panelBg = view.findViewById<View>(R.id.panelBackground)
        val panelPos = view.findViewById<View>(R.id.panelTextPosition)
        // editScroll, scroll and sheetScroll all refer to the same editSheetScroll view.
        val editScroll = view.findViewById<NestedScrollView>(R.id.editSheetScroll)

        // Tabs with icons
        for ((label, iconName) in listOf("Edit" to "edit", "Font" to "font", "Background" to "square", "Position" to "position")) {
            val tab = tabLayout.newTab()
            tab.text = label
            tab.icon = tabIcon(this, iconName)
            tabLayout.addTab(tab)
        }

        // The tab listener is added after the tabs, so the initial selection of the first tab does
        // not reach it; the edit panel is therefore shown here directly.
        showPanel(panelEdit, panelFont, panelBg, panelPos, editScroll, 0)
        val tabListener = TextStyleTabListener(this, panelEdit, panelFont, panelBg, panelPos, editScroll)
        tabLayout.addOnTabSelectedListener(tabListener)

        // Text input
        val textInput = view.findViewById<TextInputEditText>(R.id.textInput)
        textInput.addTextChangedListener(TextInputWatcher(this, 1))
        textInput.onFocusChangeListener = FocusRequestListener()

        // Font size and position seekbars
        view.findViewById<SeekBar>(R.id.fontSizeSeekBar).apply {
            // bindSubtitle writes fontSize - 2 into this bar, so a fontSize of 14 shows as
            // progress 12 of 20. SeekBar clamps larger values to max.
            progress = 5; max = 20
            setOnSeekBarChangeListener(SeekBarListener(this@TextStyleFragment, 3))
        }
        // Both position bars are optional in the layout; the ?. lets the panel work without them.
        view.findViewById<SeekBar>(R.id.elemX)?.apply { setOnSeekBarChangeListener(SeekBarListener(this@TextStyleFragment, 4)) }
        view.findViewById<SeekBar>(R.id.elemY)?.apply { setOnSeekBarChangeListener(SeekBarListener(this@TextStyleFragment, 5)) }

        // Color pickers
        styleColorButton(view.findViewById(R.id.colorPickerButton), style.color, "Choose Text Color")
        view.findViewById<Button>(R.id.colorPickerButton).setOnClickListener(TextStyleClickHandler(this, 0))
        view.findViewById<SeekBar>(R.id.outlineWidthSeekBar)?.apply {
            setOnSeekBarChangeListener(OutlineWidthListener(this@TextStyleFragment, view))
        }
        val outlineBtn = view.findViewById<Button>(R.id.outlineColorPickerButton)
        // The outline shows as no color (0, drawn as a white button) unless it has both a width
        // and a non-zero color. For example, width 0 with a red stroke color still shows as none.
        val outlineColor = if (style.strokeWidthPercent > 0f && style.strokeColor != 0) style.strokeColor else 0
        styleColorButton(outlineBtn, outlineColor, "Choose Outline Color")
        outlineBtn.setOnClickListener(ClickHandler(4, this, view))

        // Shadow seekbars
        view.findViewById<SeekBar>(R.id.shadowRadiusSeekBar).apply { setOnSeekBarChangeListener(SeekBarListener(this@TextStyleFragment, 6)) }
        view.findViewById<SeekBar>(R.id.shadowDxSeekBarFont).apply { setOnSeekBarChangeListener(SeekBarListener(this@TextStyleFragment, 7)) }
        view.findViewById<SeekBar>(R.id.shadowDySeekBarFont).apply { setOnSeekBarChangeListener(SeekBarListener(this@TextStyleFragment, 8)) }
        styleColorButton(view.findViewById(R.id.shadowColorPickerButton), style.shadowColor, "Choose Shadow Color")
        view.findViewById<Button>(R.id.shadowColorPickerButton).setOnClickListener(TextStyleClickHandler(this, 5))

        // Background panel
        view.findViewById<SeekBar>(R.id.backgroundOpacitySeekBar).apply { setOnSeekBarChangeListener(SeekBarListener(this@TextStyleFragment, 0)) }
        view.findViewById<SeekBar>(R.id.backgroundPaddingSeekBar).apply { setOnSeekBarChangeListener(SeekBarListener(this@TextStyleFragment, 1)) }
        view.findViewById<SeekBar>(R.id.cornerRadiusSeekBar).apply { setOnSeekBarChangeListener(SeekBarListener(this@TextStyleFragment, 2)) }
        styleColorButton(view.findViewById(R.id.backgroundColorPickerButton), style.backgroundColor, "Choose Background Color")
        view.findViewById<Button>(R.id.backgroundColorPickerButton).setOnClickListener(TextStyleClickHandler(this, 2))
        view.findViewById<Button?>(R.id.alignLeftButton)?.setOnClickListener(TextStyleClickHandler(this, 3))
        view.findViewById<Button?>(R.id.alignCenterButton)?.setOnClickListener(TextStyleClickHandler(this, 4))
        view.findViewById<ImageButton>(R.id.doneButton).setOnClickListener(TextStyleClickHandler(this, 1))
        // Runs after the listeners are set, so the background section starts hidden or shown
        // according to style.hasBackground.
        updateBackgroundPanel()
    }

    /**
     * Clears focus first, then asks the input method service to hide the keyboard for the text
     * field's window. Any exception raised inside the try, such as requireContext failing once the
     * fragment is detached, is swallowed.
     */
    fun hideKeyboard() {
        val input = view?.findViewById<TextInputEditText>(R.id.textInput)
        input?.clearFocus()
        try {
            val service = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
            val imm = service as? InputMethodManager
            imm?.hideSoftInputFromWindow(input?.windowToken, 0)
        } catch (_: Exception) {}
    }

    /**
     * Builds a dialog of six labelled color groups of twelve swatches each, laid out in three
     * columns. The swatch equal to currentColor is marked with a ring and a check, and each swatch
     * hands its color to onColorSelected through ColorPickerClickListener. A color listed in more
     * than one group is marked in each of them.
     */
    fun showColorPicker(title: String, currentColor: Int, onColorSelected: (Int) -> Unit) {
        // colors and categoryNames are paired by index, so both lists must keep the same length
        // and order.
        val colors = listOf(
            listOf(Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE,
                Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY,
                Color.DKGRAY, Color.LTGRAY, Color.parseColor("#FF6348")),
            listOf(Color.parseColor("#FF6B6B"), Color.parseColor("#FF4757"),
                Color.parseColor("#FF6348"), Color.parseColor("#FFA502"),
                Color.parseColor("#FED330"), Color.parseColor("#F8C471"),
                Color.parseColor("#FFEAA7"), Color.parseColor("#FFF2B8"),
                Color.parseColor("#FFE6B8"), Color.parseColor("#FFB8B8"),
                Color.parseColor("#FFB8E6"), Color.parseColor("#FFB8FF")),
            listOf(Color.parseColor("#4ECDC4"), Color.parseColor("#45B7D1"),
                Color.parseColor("#1E90FF"), Color.parseColor("#2ED573"),
                Color.parseColor("#26DE81"), Color.parseColor("#32CD32"),
                Color.parseColor("#00CED1"), Color.parseColor("#60A3BC"),
                Color.parseColor("#778CA3"), Color.parseColor("#B8E6B8"),
                Color.parseColor("#B8D4FF"), Color.parseColor("#B8FFE6")),
            listOf(Color.parseColor("#DDA0DD"), Color.parseColor("#A55EEA"),
                Color.parseColor("#BB8FCE"), Color.parseColor("#FD79A8"),
                Color.parseColor("#FF6B9D"), Color.parseColor("#FF1493"),
                Color.parseColor("#E6B8FF"), Color.parseColor("#B8B8FF"),
                Color.parseColor("#FFB8FF"), Color.parseColor("#800080"),
                Color.parseColor("#8B008B"), Color.parseColor("#4B0082")),
            listOf(Color.parseColor("#96CEB4"), Color.parseColor("#98D8C8"),
                Color.parseColor("#F7DC6F"), Color.parseColor("#85C1E9"),
                Color.parseColor("#82E0AA"), Color.parseColor("#F8EFBA"),
                Color.parseColor("#E6FFB8"), Color.parseColor("#B8FFFF"),
                Color.parseColor("#FFB8E6"), Color.parseColor("#FFB8B8"),
                Color.parseColor("#B8E6B8"), Color.parseColor("#B8D4FF")),
            listOf(Color.parseColor("#8B0000"), Color.parseColor("#006400"),
                Color.parseColor("#00008B"), Color.parseColor("#8B8B00"),
                Color.parseColor("#008B8B"), Color.parseColor("#FF4500"),
                Color.parseColor("#800080"), Color.parseColor("#4B0082"),
                Color.parseColor("#8B008B"), Color.parseColor("#FF0080"),
                Color.parseColor("#00FF80"), Color.parseColor("#0080FF"))
        )

        // Inflated without a parent; AlertDialog.setView hosts it further down.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_color_picker, null)
        val grid = view.findViewById<GridLayout>(R.id.colorGrid)

        val categoryNames = listOf("Basic Colors", "Warm Colors", "Cool Colors",
            "Purple & Pink", "Pastel Colors", "Dark & Neon")

        // Each swatch listener receives this holder before the dialog exists; element is filled in
        // just before show().
        val dialogRef = Ref.ObjectRef<AlertDialog?>()

        colors.forEachIndexed { categoryIndex, categoryColors ->
            // Each category: a label above a grid of its colors
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = GridLayout.LayoutParams().apply {
                    width = GridLayout.LayoutParams.WRAP_CONTENT
                    height = GridLayout.LayoutParams.WRAP_CONTENT
                    setMargins(12, if (categoryIndex < 2) 0 else 16, 12, 8)
                }
            }
            // Category label
            row.addView(TextView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 0, 8) }
                text = categoryNames[categoryIndex]
                textSize = 14f
                setTextColor(requireContext().getColor(android.R.color.black))
                setTypeface(null, Typeface.BOLD)
            })


            // Colors in GridLayout (3 columns)
            val colorGrid = GridLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                columnCount = 3
                alignmentMode = GridLayout.ALIGN_MARGINS
                useDefaultMargins = true
            }

            categoryColors.forEach { color ->
                val colorContainer = FrameLayout(requireContext()).apply {
                    layoutParams = GridLayout.LayoutParams().apply {
                        // These sizes are in pixels: 85 by 85, with a margin of 8 on each side.
                        width = 85
                        height = 85
                        setMargins(8, 8, 8, 8)
                    }
                }

                val colorView = View(requireContext()).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    background = ColorDrawable(color)
                }
                colorContainer.addView(colorView)

                // This is an exact Int comparison with alpha included, so a current color that
                // differs only in alpha, or one outside the palette, marks no swatch.
                if (color == currentColor) {
                    val selectionRing = View(requireContext()).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE
                            // The ring and the check contrast with the swatch: black on light
                            // colors and white on dark ones, as decided by isLightColor.
                            setStroke(4, if (isLightColor(color)) Color.BLACK else Color.WHITE)
                            cornerRadius = 8f
                        }
                    }
                    colorContainer.addView(selectionRing)

                    val checkIcon = ImageView(requireContext()).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        ).apply { gravity = Gravity.CENTER }
                        setImageDrawable(
                            FontAwesomeIcons.renderIcon(requireContext(), "check",
                                24, if (isLightColor(color)) Color.BLACK else Color.WHITE))
                    }
                    colorContainer.addView(checkIcon)
                }

                colorContainer.setOnClickListener(ColorPickerClickListener(onColorSelected, color, dialogRef))
                colorGrid.addView(colorContainer)
            }

            row.addView(colorGrid)
            grid.addView(row)
        }

        // Only the swatch listeners receive onColorSelected; nothing here passes a color on when
        // Cancel is pressed.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(view)
            .setNegativeButton("Cancel", DialogDismissListener(2))
            .create()

        // Set before show(), so the holder is filled before any swatch can be tapped.
        dialogRef.element = dialog
        dialog.show()
    }

    /**
     * When style.hasBackground is true, shows the background sub-controls and only relabels the
     * button, leaving its color as it was. Otherwise it hides them and resets the button to white
     * with black text, whatever backgroundColor holds.
     */
    fun updateBackgroundPanel() {
        val v = view ?: return
        val parent = v.findViewById<LinearLayout>(R.id.backgroundElementsControls)
        val btn = v.findViewById<Button>(R.id.backgroundColorPickerButton)
        if (style.hasBackground) {
            parent.visibility = View.VISIBLE
            btn.text = "Change Background Color"
        } else {
            parent.visibility = View.GONE
            btn.text = "Choose Background Color"
            styleColorButton(btn, 0, "Choose Background Color")
        }
    }

    /**
     * Starts from a copy of item.style, then overrides it with the item's own text, background and
     * position fields, so those item fields win over the matching values inside item.style.
     * Afterwards it pushes every value into the controls with updatingUi raised and ends with
     * updateBackgroundPanel. Without a view, only style and the key are updated.
     */
    fun bindSubtitle(item: SubtitleItem) {
        val changed = currentSubtitleKey != item.id
        style = item.style.copy(
            text = item.text,
            hasBackground = item.hasBackground,
            backgroundColor = item.backgroundColor,
            backgroundOpacity = item.backgroundOpacity,
            backgroundPadding = item.backgroundPadding,
            cornerRadius = item.cornerRadius,
            position = PointF(item.position.x, item.position.y)
        )
        // Only a different subtitle clears styleChanged; rebinding the same id, for example after
        // an edit, leaves the flag set.
        if (changed) {
            styleChanged = false
            currentSubtitleKey = item.id
        }
        val v = view ?: return
        updatingUi = true
        val input = v.findViewById<TextInputEditText>(R.id.textInput)
        // A focused field is left untouched so typing is not overwritten; an unfocused field is
        // rewritten only when its text differs.
        if (input != null && !input.hasFocus()) {
            val current = input.text?.toString() ?: ""
            val incoming = style.text
            if (current != incoming) {
                // The old selection is clamped to the new length. A cursor at 10 over new text of
                // 6 characters lands at 6, and the -1 reported when there is no selection becomes
                // 0.
                val start = input.selectionStart.coerceAtLeast(0)
                val end = input.selectionEnd.coerceAtLeast(0)
                input.setText(incoming)
                val len = input.text?.length ?: 0
                // If setSelection fails, the error is ignored and the new text stays in place.
                try {
                    input.setSelection(
                        if (start > len) len else start,
                        if (end > len) len else end)
                } catch (_: Exception) {}
            }
        }
        // Each bar gets an offset: fontSize 14 gives progress 12, shadowX -3 gives 7 on the shadow
        // bars (centered at 10), and opacity 0.8 gives 80. toInt truncates toward zero.
        v.findViewById<SeekBar>(R.id.fontSizeSeekBar)?.progress = (style.fontSize - 2f).toInt()
        v.findViewById<SeekBar>(R.id.shadowRadiusSeekBar)?.progress = style.shadowRadius.toInt()
        v.findViewById<SeekBar>(R.id.shadowDxSeekBarFont)?.progress = (style.shadowX + 10f).toInt()
        v.findViewById<SeekBar>(R.id.shadowDySeekBarFont)?.progress = (style.shadowY + 10f).toInt()
        v.findViewById<SeekBar>(R.id.backgroundOpacitySeekBar)?.progress = (style.backgroundOpacity * 100f).toInt()
        v.findViewById<SeekBar>(R.id.backgroundPaddingSeekBar)?.progress = style.backgroundPadding.toInt()
        v.findViewById<SeekBar>(R.id.cornerRadiusSeekBar)?.progress = style.cornerRadius.toInt()
        styleColorButton(v.findViewById(R.id.colorPickerButton), style.color, "Choose Text Color")
        styleColorButton(v.findViewById(R.id.shadowColorPickerButton), style.shadowColor, "Choose Shadow Color")
        styleColorButton(v.findViewById(R.id.backgroundColorPickerButton), style.backgroundColor, "Choose Background Color")
        val outBtn = v.findViewById<Button>(R.id.outlineColorPickerButton)
        if (outBtn != null) {
            // Uses the same rule as in onViewCreated: without both a width and a non-zero stroke
            // color, the button shows no color.
            val outlineColor = if (style.strokeWidthPercent > 0f && style.strokeColor != 0) style.strokeColor else 0
            styleColorButton(outBtn, outlineColor, "Choose Outline Color")
        }
        v.findViewById<SeekBar>(R.id.outlineWidthSeekBar)?.progress = style.strokeWidthPercent.toInt()
        // Position is scaled by 100 and clamped, so x 0.456 gives 45 and x 1.2 gives 100.
        v.findViewById<SeekBar>(R.id.elemX)?.progress =
            (style.position.x * 100f).toInt().coerceIn(0, 100)
        v.findViewById<SeekBar>(R.id.elemY)?.progress =
            (style.position.y * 100f).toInt().coerceIn(0, 100)
        updateBackgroundPanel()
        updatingUi = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Renders the named icon in black at size 16. When renderIcon returns null, an empty
         * BitmapDrawable is used, so the tab still receives a non-null icon.
         */
        fun tabIcon(frag: TextStyleFragment, name: String): BitmapDrawable {
            val color = frag.requireContext().getColor(android.R.color.black)
            return FontAwesomeIcons.renderIcon(frag.requireContext(), name, 16, color) ?: BitmapDrawable(frag.resources, null as android.graphics.Bitmap?)
        }

        /**
         * Shows only the panel whose index is 0 to 3 and hides the rest; any other index hides all
         * four. The scroll's touch listener is cleared on every call and set again only for the
         * edit panel.
         */
        fun showPanel(
            editPanel: View,
            fontPanel: View,
            backgroundPanel: View,
            positionPanel: View,
            scroll: NestedScrollView,
            index: Int,
        ) {
            editPanel.visibility = if (index == 0) View.VISIBLE else View.GONE
            fontPanel.visibility = if (index == 1) View.VISIBLE else View.GONE
            backgroundPanel.visibility = if (index == 2) View.VISIBLE else View.GONE
            positionPanel.visibility = if (index == 3) View.VISIBLE else View.GONE
            scroll.isFillViewport = true
            scroll.setOnTouchListener(null)
            if (index == 0) {
                scroll.setOnTouchListener(ScrollTouchListener(2))
            }
        }

        /**
         * A color of 0 means none and draws a white button with black text. Any other color fills
         * the button, with the text color chosen by isLightColor. The label is overwritten in both
         * cases.
         */
        @JvmStatic
        fun styleColorButton(button: Button, color: Int, label: String) {
            if (color == 0) {
                button.setBackgroundColor(Color.WHITE)
                button.setTextColor(Color.BLACK)
            } else {
                button.setBackgroundColor(color)
                button.setTextColor(if (isLightColor(color)) Color.BLACK else Color.WHITE)
            }
            button.text = label
        }

        @JvmStatic
        fun refreshStyle(f: TextStyleFragment) = notifyStyleChanged(f)

        /**
         * The flag is set before the callback runs, so a callback that reads styleChanged already
         * sees true. With no callback set, only the flag changes.
         */
        fun notifyStyleChanged(f: TextStyleFragment) {
            f.styleChanged = true
            f.onStyleChanged?.invoke(f.style)
        }

        /**
         * Weighted RGB luminance scaled to 0..1, ignoring alpha. Pure red gives 0.299 (dark),
         * yellow gives 0.886 (light), and gray 128 gives about 0.502, which just counts as light.
         */
        fun isLightColor(color: Int): Boolean {
            val r = Color.red(color)
            val g = Color.green(color)
            val b = Color.blue(color)
            val luminance = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
            return luminance > 0.5
        }
    }
}
