/*
 * Bundles unrelated helpers behind one class whose kind field switches behaviour: construct yields
 * a TreeMap for 14, a TreeSet for 15 and an ArrayList otherwise, and getInstance yields a
 * KeyAgreement for 7 and a Mac otherwise. The style constructor fixes kind 13 after checking the
 * insets, and fromStyle feeds it values read from a calendar item style. The companion adds a
 * sign-symmetric piecewise-linear interpolation, okio path conversion, a two-point Path builder
 * and an emoji-aware deletion around the cursor.
 */
package app.util

import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Path
import android.graphics.Rect
import android.text.Editable
import android.text.Selection
import android.view.inputmethod.InputConnection
import java.security.Provider
import java.util.ArrayList
import java.util.TreeMap
import java.util.TreeSet
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import kotlin.math.abs
import androidx.core.util.Preconditions
import androidx.emoji2.text.EmojiSpan
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.google.android.material.resources.MaterialResources
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.gson.internal.ObjectConstructor
import okio.Path as OkioPath
import okio.Path.Companion.toPath

/** Selects which of the behaviours this instance provides. */
class UtilityFactory(val kind: Int) : ObjectConstructor<Any>, SupportSQLiteOpenHelper.Factory {

    /**
     * Always builds kind 13. Each inset side goes through checkArgumentNonnegative in left, top, right, bottom
     * order.
     */
    constructor(
        rippleColors: ColorStateList?,
        backgroundColors: ColorStateList?,
        selectedBGColors: ColorStateList?,
        strokeWidth: Int,
        shapeAppearance: ShapeAppearanceModel,
        insets: Rect
    ) : this(13) {
        // A negative side throws IllegalArgumentException; kind is already 13 by then, since the
        // primary constructor runs first.
        Preconditions.checkArgumentNonnegative(insets.left)
        Preconditions.checkArgumentNonnegative(insets.top)
        Preconditions.checkArgumentNonnegative(insets.right)
        Preconditions.checkArgumentNonnegative(insets.bottom)
    }

    constructor(values: IntArray, animator: ValueAnimator) : this(22)

    /**
     * Every kind delegates to a fresh framework factory, so kind has no effect here.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        return FrameworkSQLiteOpenHelperFactory().create(configuration)
    }
    fun b(): Boolean = true
    /**
     * Kind 7 gives KeyAgreement and every other kind gives Mac; a null provider uses the default
     * JCA lookup, and an unknown algorithm throws NoSuchAlgorithmException.
     */
    fun getInstance(algorithm: String, provider: Provider?): Any = if (kind == 7) { if (provider == null) KeyAgreement.getInstance(algorithm) else KeyAgreement.getInstance(algorithm, provider) } else { if (provider == null) Mac.getInstance(algorithm) else Mac.getInstance(algorithm, provider) }
    fun getSignatures(manager: PackageManager, packageName: String): Array<out Signature>? = manager.getPackageInfo(packageName, 64).signatures

    fun shutdown() {
    }
    /**
     * TreeMap and TreeSet use natural ordering, so their keys or elements must be mutually
     * Comparable.
     */
    override fun construct(): Any = when (kind) {
        14 -> TreeMap<Any, Any>()
        15 -> TreeSet<Any>()
        else -> ArrayList<Any>()
    }
    companion object {
        /** Interpolate using the provided x and y values. */
        fun interpolate(x: Float, xValues: FloatArray, yValues: FloatArray): Float {
            // Works on |x| and restores the sign at the end, so the curve is odd-symmetric and an
            // x of 0 gives 0; xValues must be sorted ascending for binarySearch, and yValues must
            // be at least as long.
            val sign = Math.signum(x)
            val absoluteX = abs(x)
            val valueIndex = xValues.binarySearch(absoluteX)
            return sign * when {
                valueIndex >= 0 -> yValues[valueIndex]
                else -> {
                    // Recovers the insertion point from binarySearch's -(insertion) - 1; e.g.
                    // xValues [1, 2, 4], yValues [10, 20, 40] and x -3 give -3, insertion 2,
                    // fraction (3 - 2) / (4 - 2) = 0.5, then 20 + 0.5 * 20 = 30, returned as -30.
                    val insertionIndex = -valueIndex + -1
                    when {
                        // Past the last point, the line from the origin through the last point is
                        // extended without a clamp, so x 8 above gives 40 / 4 * 8 = 80; an empty
                        // xValues also lands here and throws on index -1.
                        insertionIndex - 1 >= xValues.size - 1 -> {
                            xValues[xValues.size - 1].let { if (it == 0f) 0f else yValues[xValues.size - 1] / it * absoluteX }
                        }
                        // Below the first point, the value ramps from the origin, so x 0.5 above
                        // gives 10 * 0.5 = 5.
                        insertionIndex - 1 == -1 -> {
                            val fraction = xValues[0].let { if (it == 0f) 0f else absoluteX / it }
                            yValues[0] * Math.max(0f, Math.min(1f, fraction))
                        }
                        else -> {
                            // Between two points the fraction is clamped to 0–1; two equal
                            // neighbouring x values give the lower y.
                            val fraction = xValues[insertionIndex - 1].let { jx ->
                                val diff = xValues[insertionIndex] - jx;
                                if (diff == 0f) 0f else (absoluteX - jx) / diff
                            }
                            val lower = yValues[insertionIndex - 1];
                            (lower + Math.max(0f, Math.min(1f, fraction)) * (yValues[insertionIndex] - lower))
                        }
                    }
                }
            }
        }
        fun fromStyle(context: Context, styleResId: Int): UtilityFactory {
            // A zero style id throws IllegalArgumentException before any attribute is read.
            Preconditions.checkArgument(styleResId != 0, "Cannot create a CalendarItemStyle with a styleResId of 0")
            var array: TypedArray = context.obtainStyledAttributes(styleResId, com.google.android.material.R.styleable.MaterialCalendarItem)
            val insetLeft = array.getDimensionPixelOffset(0, 0)
            val insetTop = array.getDimensionPixelOffset(2, 0)
            val insetRight = array.getDimensionPixelOffset(1, 0)
            val insetBottom = array.getDimensionPixelOffset(3, 0)
            val insets = Rect(insetLeft, insetTop, insetRight, insetBottom)
            val rippleColors =
                MaterialResources.getColorStateList(context, array, 4)
            val backgroundColors =
                MaterialResources.getColorStateList(context, array, 9)
            val selectedBGColors =
                MaterialResources.getColorStateList(context, array, 7)
            val strokeWidth =
                array.getDimensionPixelSize(8, 0)
            val shapeAppearance = ShapeAppearanceModel.builder(
                context, array.getResourceId(5, 0), array.getResourceId(6, 0)
            ).build()
            // Recycled only after every read, because a recycled TypedArray must not be used
            // again.
            array.recycle()
            // Going through the secondary constructor validates the insets and sets kind 13.
            return UtilityFactory(
                rippleColors,
                backgroundColors,
                selectedBGColors,
                strokeWidth,
                shapeAppearance,
                insets
            )
        }
        /**
         * The Boolean is okio's normalize flag for String.toPath.
         */
        fun fromPath(fullPath: String, unwrapPossiblyMagicDimensions: Boolean): OkioPath = fullPath.toPath(unwrapPossiblyMagicDimensions)
        fun fromFile(dest: java.io.File): OkioPath = fromPath(dest.toString(), false)
        fun linePath(x1: Float, y1: Float, x2: Float, y2: Float): Path = Path().apply {
            moveTo(x1, y1);
            lineTo(x2, y2)
        }
        /**
         * Returns false and leaves the text alone unless the cursor is collapsed and the range to
         * delete touches an EmojiSpan; in that case the range is widened to cover each such span
         * whole, and then it is deleted.
         */
        fun deleteSurroundingText(inputConnection: InputConnection?, editable: Editable?, beforeLength: Int, afterLength: Int, inCodePoints: Boolean): Boolean {
                if (editable == null || inputConnection == null || beforeLength < 0 || afterLength < 0) { return false }

                var selectionStart = Selection.getSelectionStart(editable);
                var selectionEnd = Selection.getSelectionEnd(editable);
                // -1 means the editable has no selection; a non-empty selection is also declined.
                if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) { return false }

                // Compute the range to delete around the cursor.
                var spanStart = selectionStart;
                var spanEnd = selectionEnd;
                if (inCodePoints) {
                    // Walk back by code points; an unpaired surrogate yields -1.
                    var n = Math.max(beforeLength, 0); var length = editable.length; var offset = selectionStart; var min2 = -1;
                    // Each BMP char counts as one code point and each high–low pair as one; e.g.
                    // "a😀" with the cursor at 3 and beforeLength 1 steps over the pair and stops
                    // at 1.
                    if (offset >= 0 && length >= offset && n >= 0) {
                        var inSurrogate = false
                        while (true) {
                            if (n == 0) { min2 = offset; break }
                            // Running off the start gives 0 when fewer code points exist than were
                            // asked for, but -1 if the walk stops mid-pair.
                            offset--
                            if (offset < 0) { if (!inSurrogate) { min2 = 0 }; break }
                            val current = editable[offset]
                            if (inSurrogate) {
                                if (!Character.isHighSurrogate(current)) { break }
                                n--; inSurrogate = false; continue
                            }
                            if (!Character.isSurrogate(current)) { n--; continue }
                            // A high surrogate met without its low half after it is unpaired, so
                            // min2 stays -1.
                            if (Character.isHighSurrogate(current)) { break }
                            inSurrogate = true
                        }
                    }
                    spanStart = min2
                    // Walk forward by code points; an unpaired surrogate yields -1.
                    var n2 = Math.max(afterLength, 0); var length2 = editable.length; var currentEnd = selectionEnd; var offset2 = -1
                    if (currentEnd >= 0 && length2 >= currentEnd && n2 >= 0) {
                        var inSurrogate = false
                        while (true) {
                            if (n2 == 0) { offset2 = currentEnd; break }
                            // Reaching the end clamps to the text length, unless a pair is still
                            // open.
                            if (currentEnd >= length2) { if (!inSurrogate) { offset2 = length2 }; break }
                            val c = editable[currentEnd]
                            if (inSurrogate) {
                                if (!Character.isLowSurrogate(c)) { break }
                                n2--; currentEnd++; inSurrogate = false; continue
                            }
                            if (!Character.isSurrogate(c)) { n2--; currentEnd++; continue }
                            // A low surrogate seen first has no high half before it, so offset2
                            // stays -1.
                            if (Character.isLowSurrogate(c)) { break }
                            currentEnd++; inSurrogate = true
                        }
                    }
                    spanEnd = offset2
                    // An unpaired surrogate in either direction aborts without deleting.
                    if (spanStart == -1 || spanEnd == -1) { return false }
                } else {
                    // Char mode only clamps the offsets to the text bounds, ignoring surrogates.
                    spanStart = Math.max(selectionStart - beforeLength, 0)
                    spanEnd = Math.min(selectionEnd + afterLength, editable.length)
                }

                // Find the spans in the given range.
                val typefaceStyle = editable.getSpans(spanStart, spanEnd, EmojiSpan::class.java)
                // Don't do anything if there are no such spans.
                if (typefaceStyle == null || typefaceStyle.isEmpty()) { return false }

                // Widens the range to the union of every EmojiSpan found; e.g. a span over 5–7,
                // with the cursor at 7 and beforeLength 1, turns 6–7 into 5–7, so the whole emoji
                // goes.
                var i = 0
                while (i < typefaceStyle.size) {
                    val qualify = typefaceStyle[i]
                    val qualifyStart = editable.getSpanStart(qualify)
                    val qualifyEnd = editable.getSpanEnd(qualify)
                    spanStart = Math.min(qualifyStart, spanStart)
                    spanEnd = Math.max(qualifyEnd, spanEnd)
                    i += 1
                }

                // Clamp the range to the text bounds.
                spanStart = Math.max(spanStart, 0)
                spanEnd = Math.min(spanEnd, editable.length)

                // The deletion sits inside a batch edit on the connection, and true tells the
                // caller that the deletion was handled here.
                inputConnection.beginBatchEdit()
                editable.delete(spanStart, spanEnd)
                inputConnection.endBatchEdit()
                return true
        }
    }
}
