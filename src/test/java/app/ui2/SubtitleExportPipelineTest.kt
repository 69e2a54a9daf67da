/*
 * Tests the subtitle export path, from time segments to an exported file. Each segment's active
 * subtitles go to SubtitleOverlayBuilder, which returns either no effect or one OverlayEffect
 * holding a single frame-sized BitmapOverlay. Those effects are attached to clipped copies of one
 * source, and the clips are joined in one sequence for the Transformer. The other tests cover what
 * the builder relies on: how SubtitleRenderHelper places and sizes a subtitle, how renderSubtitle
 * caches its bitmaps, and how VideoExporter splits subtitles into segments.
 */
package app.ui2

import android.graphics.Color
import android.graphics.PointF
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.test.core.app.ApplicationProvider
import app.cache.BitmapCacheHolder
import dorvaren.app.SubtitleItem
import dorvaren.app.TextStyle
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubtitleExportPipelineTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val cache = BitmapCacheHolder(context)
    /**
     * a and b overlap from 2000 to 3000 ms at heights of 0.8 and 0.2 of the frame, so the third
     * segment below holds both subtitles.
     */
    private val a = SubtitleItem(id = "a", text = "first line", startTimeMs = 1000, endTimeMs = 3000, position = PointF(0.5f, 0.8f))
    private val b = SubtitleItem(id = "b", text = "second", startTimeMs = 2000, endTimeMs = 4000, position = PointF(0.5f, 0.2f))

    @Test
    fun segmentsWithTheirOverlaysGoThroughTheTransformerToTheOutputFile() = runBlocking {
        // These are counting bytes, not encoded video, and the last assertion expects the export
        // to carry them to the output unchanged.
        val source = File(context.cacheDir, "source.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val output = File(context.filesDir, "exports/out.mp4")
        val segments = listOf(
            TimeSegment(0, 1000, emptyList()), TimeSegment(1000, 2000, listOf(a)),
            TimeSegment(2000, 3000, listOf(a, b)), TimeSegment(3000, 4000, listOf(b)),
        )
        val effects = segments.map { SubtitleOverlayBuilder(it.activeSubtitles, cache, 1280 to 720).build() }
        assertEquals(listOf(0, 1, 1, 1), effects.map { it.size })

        // The overlay is one frame-sized bitmap holding every active subtitle.
        val overlays = effects.drop(1).map { (it.single() as OverlayEffect).overlays.single() as BitmapOverlay }
        overlays.forEach { assertEquals(1280 to 720, it.getBitmap(0).width to it.getBitmap(0).height) }

        val items = segments.zip(effects) { seg, fx ->
            val clip = MediaItem.ClippingConfiguration.Builder().setStartPositionMs(seg.startTimeMs).setEndPositionMs(seg.endTimeMs).build()
            EditedMediaItem.Builder(MediaItem.fromUri(android.net.Uri.fromFile(source)).buildUpon().setClippingConfiguration(clip).build())
                .setEffects(Effects(emptyList(), fx)).build()
        }
        val done = mutableListOf<ExportResult>()
        // Running the Transformer on the main looper lets the shadow looper's idle() below drive
        // the whole export before the assertions run.
        val transformer = Transformer.Builder(context).setLooper(Looper.getMainLooper()).build()
        transformer.addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) { done += exportResult }
            // Rethrowing makes a failed export surface as an error, instead of only leaving done
            // empty.
            override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) = throw exportException
        })
        transformer.start(Composition.Builder(EditedMediaItemSequence(items)).build(), output.absolutePath)
        shadowOf(Looper.getMainLooper()).idle()

        // Four clips of 1000 ms each add up to 4000 ms, and single() also fails if completion was
        // reported twice or never.
        assertEquals(4000L, done.single().durationMs)
        assertArrayEquals(source.readBytes(), output.readBytes())
    }

    @Test
    fun noSubtitlesGiveNoEffectAndAnUnknownFrameSizeFallsBackToFullHd() = runBlocking {
        assertTrue(SubtitleOverlayBuilder(emptyList(), cache, 1280 to 720).build().isEmpty())
        // A frame size of 0 to 0 counts as unknown, so the bitmap is made at 1920 by 1080.
        val overlay = SubtitleOverlayBuilder(listOf(a), cache, 0 to 0).build().single().overlays.single() as BitmapOverlay
        assertEquals(1920 to 1080, overlay.getBitmap(0).width to overlay.getBitmap(0).height)
    }

    @Test
    fun subtitleIsCentredOnItsPositionAndKeptInsideTheFrame() {
        val bitmap = SubtitleRenderHelper.renderFullResSubtitle(1280, 720, a)
        // For a at (0.5, 0.8) in a 1280 by 720 frame, the anchor is (640, 576), and the bitmap's
        // top-left corner sits half the bitmap's size up and to the left of it.
        val centred = SubtitleRenderHelper.calculateSubtitlePosition(a, bitmap, 1280, 720)
        assertEquals(640f - bitmap.width / 2f, centred.x)
        assertEquals(576f - bitmap.height / 2f, centred.y)

        // At (1, 1) the centred box would overhang the corner, so it is pushed back until its far
        // edges meet the frame's edges.
        val corner = SubtitleRenderHelper.calculateSubtitlePosition(a.copy(position = PointF(1f, 1f)), bitmap, 1280, 720)
        assertEquals((1280 - bitmap.width).toFloat(), corner.x)
        assertEquals((720 - bitmap.height).toFloat(), corner.y)
        // compositionX and compositionY replace the relative position as a pixel anchor, and the
        // left edge is still clamped at 0.
        val absolute = SubtitleRenderHelper.calculateSubtitlePosition(a.copy(compositionX = 100f, compositionY = 50f), bitmap, 1280, 720)
        assertEquals(maxOf(0f, 100f - bitmap.width / 2f), absolute.x)
    }

    @Test
    fun renderedSizeFollowsFontSizeStrokeAndBackground() {
        val plain = a.copy(style = TextStyle(fontSize = 5f, strokeWidth = 0f, shadowRadius = 0f))
        val base = SubtitleRenderHelper.renderFullResSubtitle(1280, 720, plain)
        // The 20 px padding goes on every side, so each dimension grows by 40.
        val padded = SubtitleRenderHelper.renderFullResSubtitle(1280, 720, plain.copy(hasBackground = true, backgroundPadding = 20f))
        assertEquals(base.width + 40, padded.width)
        assertEquals(base.height + 40, padded.height)
        // A 10 % stroke of a 36 px font (5 % of 720) widens each side by half of 3.6 px.
        val stroked = SubtitleRenderHelper.renderFullResSubtitle(1280, 720, plain.copy(style = plain.style.copy(strokeWidthPercent = 10f, strokeColor = Color.BLACK)))
        assertEquals(base.width + 4, stroked.width)
        // A text wider than the frame wraps at the frame width.
        val long = SubtitleRenderHelper.renderFullResSubtitle(200, 720, plain.copy(text = "x".repeat(500)))
        assertEquals(200, long.width)
    }

    @Test
    fun renderedBitmapsAreCachedAndARecycledOneIsRenderedAgain() {
        val first = renderSubtitle(cache, a, 1280, 720).second
        // The cache key ignores the id, so identical content returns the same bitmap, while a
        // different frame size renders a new one.
        assertSame(first, renderSubtitle(cache, a.copy(id = "other"), 1280, 720).second)
        assertNotSame(first, renderSubtitle(cache, a, 640, 360).second)
        first.recycle()
        // The recycled bitmap is not handed out again, and this call renders a fresh one.
        val again = renderSubtitle(cache, a, 1280, 720).second
        assertTrue(!again.isRecycled && again !== first)
    }

    @Test
    fun segmentsRunToTheVideosEndAndAVideoWithoutSubtitlesIsOneSegment() {
        val exporter = VideoExporter(context)
        // After the last subtitle ends at 4000 ms, one empty segment runs on to the video's end at
        // 6000 ms.
        assertEquals(TimeSegment(4000, 6000, emptyList()), exporter.splitIntoSegments(listOf(a, b), 6000).last())
        // With no subtitles and no duration, the whole video is one empty segment that ends at
        // C.TIME_END_OF_SOURCE.
        assertEquals(listOf(TimeSegment(0, C.TIME_END_OF_SOURCE, emptyList())), exporter.splitIntoSegments(emptyList()))
    }
}
