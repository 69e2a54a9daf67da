// Stand-in for media3-effect's overlay classes (OverlayEffect, TextureOverlay, BitmapOverlay):
// androidx.media3:media3-effect is not served here. Only the members the app calls; no GL. The
// Transformer stand-in asks each BitmapOverlay for its bitmap at the frame times it walks.
package androidx.media3.effect

import android.graphics.Bitmap
import androidx.media3.common.Effect

/** An overlay drawn over each video frame. */
abstract class TextureOverlay

/** An overlay that supplies one bitmap per frame presentation time. */
abstract class BitmapOverlay : TextureOverlay() {
    abstract fun getBitmap(presentationTimeUs: Long): Bitmap

    companion object {
        /** The same bitmap on every frame. */
        @JvmStatic
        fun createStaticBitmapOverlay(overlayBitmap: Bitmap): BitmapOverlay = object : BitmapOverlay() {
            override fun getBitmap(presentationTimeUs: Long): Bitmap = overlayBitmap
        }
    }
}

/** A video effect that draws its overlays, in list order, over each frame. */
class OverlayEffect(@JvmField val overlays: List<TextureOverlay>) : Effect
