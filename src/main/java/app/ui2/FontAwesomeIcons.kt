/*
 * Draws Font Awesome glyphs from a bundled font asset into bitmaps for use as drawables, mainly on
 * floating action buttons. setIcon calls renderIcon, which loads the typeface through
 * loadTypeface, resolves the name with lookupIcon and paints the glyph centered on a square
 * bitmap. The typeface is kept as mutable state on the object, so the first successful load is
 * reused by later calls. A missing font or an unknown icon ends the chain with null or false.
 */
package app.ui2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.TextPaint
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Utility for rendering Font Awesome icons from bundled font file.
 */
object FontAwesomeIcons {
    /**
     * Stays null until a font asset loads, and a failed load leaves it null so the next call tries
     * again.
     */
    var typeface: Typeface? = null
    val iconMap =
        mapOf(
            "plus" to "\uf067",
            "photo-film" to "\uf87c",
            "trash" to "\uf1f8",
            "edit" to "\uf044",
            "play" to "\uf04b",
            "pause" to "\uf04c",
            "pencil" to "\uf303",
            "crown" to "\uf521",
            "wrench" to "\uf0ad",
            "info-circle" to "\uf05a",
            "font" to "\uf031",
            "adjust" to "\uf042",
            "square" to "\uf0c8",
            "brush" to "\uf55d",
            "position" to "\uf0b2",
            "save" to "\uf0c7",
            "export" to "\uf56e",
            "volume-high" to "\uf028",
            "volume-xmark" to "\uf6a9",
            "arrow-right" to "\uf061",
            "play-circle" to "\uf144",
            "star" to "\uf005",
            "star-half" to "\uf089",
            "star-half-stroke" to "\uf5c0",
            "bolt" to "\uf0e7",
            "gauge" to "\uf624",
            "gauge-high" to "\uf625",
            "gauge-simple" to "\uf629",
            "gauge-simple-high" to "\uf62a",
            "times" to "\uf00d",
            "xmark" to "\uf00d",
            "users" to "\uf0c0",
            "user" to "\uf007",
            "check" to "\uf00c",
            "arrow-up" to "\uf062",
            "exclamation-triangle" to "\uf071",
            "times-circle" to "\uf057",
            "check-circle" to "\uf058",
            "bell" to "\uf0f3",
            "megaphone" to "\uf675",
            "tools" to "\uf7d9",
            "hammer" to "\uf6e3",
            "gear" to "\uf013",
            "cog" to "\uf013",
            "star" to "\uf005",
            "heart" to "\uf004",
            "gift" to "\uf06b",
            "trophy" to "\uf091",
            "medal" to "\uf5a2",
            "fire" to "\uf06d",
            "bolt" to "\uf0e7",
            "rocket" to "\uf135",
            "magic-wand" to "\uf72b",
            "sparkles" to "\uf890",
            "translate" to "\uf1ab",
            "circle-question" to "\uf059",
        )

    /**
     * Tries each asset path in order and keeps the first that loads. createFromAsset throws when
     * an asset cannot be loaded, and that exception is swallowed so the next path is tried.
     */
    fun loadTypeface(context: Context): Typeface? {
        if (typeface != null) return typeface
        val fontFiles =
            listOf(
                "fonts/Font Awesome 7 Free-Solid-900.otf",
                "fonts/fa-solid-900.ttf",
            )
        val assetManager = context.assets

        for (fontPath in fontFiles) {
            try {
                typeface = Typeface.createFromAsset(assetManager, fontPath)
                return typeface
            } catch (e: Exception) {
                // Try next font file
            }
        }
        return null
    }

    fun setIcon(
        fab: FloatingActionButton,
        iconName: String,
    ): Boolean {
        val context = fab.context
        // Renders at 24 dp in white. When it returns false, the button keeps whatever drawable it
        // already had.
        val drawable = renderIcon(context, iconName, 24, Color.WHITE)
        if (drawable != null) {
            fab.setImageDrawable(drawable)
            return true
        }
        return false
    }

    /**
     * Render a Font Awesome icon as a Drawable.
     *
     * @param context Android context
     * @param iconName Icon name (e.g., "plus", "photo-film", "trash") or Unicode code point (e.g., "\uf067")
     * @param sizeDp Size in density-independent pixels
     * @param color Icon color as an ARGB color int
     * @return Drawable with the icon, or null if icon not found
     */
    fun renderIcon(
        context: Context,
        iconName: String,
        sizeDp: Int,
        color: Int,
    ): BitmapDrawable? {
        val typeface = loadTypeface(context) ?: return null

        // Look up the icon by name or use as Unicode code point
        val iconChar = lookupIcon(iconName) ?: return null

        // Convert dp to pixels
        val scale = context.resources.displayMetrics.density
        // A floor of 16 px keeps tiny or non-positive sizes drawable: 24 dp at density 2.0 gives
        // 48 px, while 5 dp at density 1.0 gives 5 and is raised to 16.
        val sizePx = (sizeDp * scale).toInt().coerceAtLeast(16)

        // Create bitmap
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Draw icon
        val paint =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                // The glyph takes 80% of the box, so a 48 px bitmap uses a 38.4 px text size.
                textSize = sizePx * 0.8f
                this.typeface = typeface
            }

        val textWidth = paint.measureText(iconChar)
        val x = (sizePx - textWidth) / 2f
        // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline to
        // center the glyph vertically: ascent -30 and descent 8 in a 48 px box give 24 + 11 = 35.
        val y = (sizePx / 2f) - ((paint.descent() + paint.ascent()) / 2f)

        canvas.drawText(iconChar, x, y, paint)
        return BitmapDrawable(context.resources, bitmap)
    }

    fun lookupIcon(iconName: String): String? {
        val trimmedName = iconName.trim()
        // Input written as the literal text backslash, u, then hex digits, in either letter case,
        // is treated as a code point. For example, backslash u 41 gives hex 41, value 65, and the
        // string A. All other names use an exact map lookup.
        if (trimmedName.startsWith("\\u", ignoreCase = true)) {
            return try {
                val hex = trimmedName.substring(2)
                // Invalid hex or a value outside the Unicode range throws and yields null, and
                // code points above FFFF become a two-char surrogate pair.
                String(Character.toChars(hex.toInt(16)))
            } catch (e: Exception) {
                null
            }
        }
        return iconMap[trimmedName]
    }
}
