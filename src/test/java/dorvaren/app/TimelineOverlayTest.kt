/*
 * Robolectric tests for the editor's timeline view and its text overlay, driven by synthetic touch
 * events and by setting times directly. The timeline tests lay out a fixed 2000 px view, so that a
 * time can be turned into a touch x by simple arithmetic. The taps and drags then check selection,
 * retiming, scrubbing and the track switches. The overlay tests check which subtitles are active
 * at a given time, and that a tap is mapped into the letterboxed video frame while subtitles on
 * disabled tracks are skipped.
 */
package dorvaren.app

import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimelineOverlayTest {

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The gap between these two subtitles, from 3000 to 4000 ms, is what the retiming and
     * secondary-track tests use.
     */
    private val first = SubtitleItem(id = "a", text = "hello", startTimeMs = 1000, endTimeMs = 3000)
    private val second = SubtitleItem(id = "b", text = "world", startTimeMs = 4000, endTimeMs = 6000)

    /** 2000 px wide at 200 px/s with the playhead at 0: time t sits at x = 1000 + t / 5. */
    private fun timeline() = TimelineView(context).apply {
        multiSubtitleMode = true
        // Two visible subtitle tracks let the track toggle test find a second lane in the view's
        // height.
        setMaxVisibleSubtitleTracks(2)
        duration = 10_000
        setSubtitleItems(listOf(first, second))
        // Layout gives the view its 2000 x 400 size directly, and the time-to-x formula above
        // depends on that width.
        layout(0, 0, 2000, 400)
    }

    /**
     * The default y is 380, near the bottom of the 400 px view, where the tests expect the
     * subtitle bars and their handles.
     */
    private fun TimelineView.touch(action: Int, x: Float, y: Float = 380f) {
        val now = SystemClock.uptimeMillis()
        // The event is recycled after dispatch, so the view must not keep a reference to it.
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        onTouchEvent(event)
        event.recycle()
    }

    @Test
    fun tappingABarSelectsItsSubtitle() {
        val view = timeline()
        val selected = mutableListOf<String>()
        view.onSubtitleSelected = { selected += it }

        // x = 1000 + 4500 / 5 = 1900, which is 4500 ms, inside "b" (4000 to 6000 ms) and outside
        // "a".
        view.touch(MotionEvent.ACTION_DOWN, 1000f + 4500f / 5)
        view.touch(MotionEvent.ACTION_UP, 1000f + 4500f / 5)

        // The selection is reported only once, which is after the finger lifts.
        assertEquals(listOf("b"), selected)
    }

    @Test
    fun draggingTheEndHandleRetimesUpToTheNextSubtitle() {
        val view = timeline()
        // The handles are shown only on the selected subtitle, so "a" is selected before the drag
        // starts.
        view.selectedSubtitleId = "a"
        val timings = mutableListOf<Pair<Long, Long>>()
        view.onTextTimingChanged = { start, end -> timings += start to end }

        // The drag starts at "a"'s end, x = 1000 + 3000 / 5 = 1600, so the end handle is the one
        // picked up.
        view.touch(MotionEvent.ACTION_DOWN, 1000f + 3000f / 5)
        view.touch(MotionEvent.ACTION_MOVE, 1000f + 3500f / 5)
        // 4600 ms would overlap "b", so this move has to be clamped.
        view.touch(MotionEvent.ACTION_MOVE, 1000f + 4600f / 5)
        view.touch(MotionEvent.ACTION_UP, 1000f + 4600f / 5)

        // Each move reports the new timing, and the first move gives 1000 to 3500 ms.
        assertEquals(1000L to 3500L, timings.first())
        // The end stops at the next subtitle's start on the same track.
        assertEquals(1000L to 4000L, timings.last())
    }

    @Test
    fun scrubbingMovesThePlayheadAndReportsTheTime() {
        val view = timeline()
        val times = mutableListOf<Long>()
        view.onTimeChanged = { times += it }

        // A y of 300 is above the bar lane at 380, so this drag scrubs and moves no subtitle.
        view.touch(MotionEvent.ACTION_DOWN, 1400f, 300f)
        view.touch(MotionEvent.ACTION_MOVE, 1200f, 300f)
        // Moving left by 400 px in total is 2 s at the stated scale. The test only requires that
        // the time moves forward and that the last callback matches currentTime.
        view.touch(MotionEvent.ACTION_MOVE, 1000f, 300f)

        assertTrue(times.isNotEmpty())
        assertTrue(view.currentTime > 0)
        assertEquals(view.currentTime, times.last())
    }

    @Test
    fun theOverlayShowsTheSubtitlesActiveAtItsTimeOnEnabledTracks() {
        val overlay = TextOverlayView(context, null)
        val translated = SubtitleItem(id = "t", text = "hallo", startTimeMs = 1000, endTimeMs = 3000, track = 1)
        overlay.setSubtitleItems(listOf(first, second, translated))

        // At 2000 ms, "a" and "t" overlap. Both are active because the overlay starts with every
        // track on, and they keep their list order.
        overlay.currentVideoTime = 2000
        assertEquals(listOf("a", "t"), overlay.getActiveSubtitleItems().map { it.id })
        overlay.currentVideoTime = 3000
        // At 3000 ms nothing is active, so the end time is exclusive, while 5999 ms is still
        // inside "b".
        assertEquals(emptyList<String>(), overlay.getActiveSubtitleItems().map { it.id })
        overlay.currentVideoTime = 5999
        assertEquals(listOf("b"), overlay.getActiveSubtitleItems().map { it.id })

        // A track mapped to false is left out of enabledTracks.
        overlay.setTrackEnabledStates(mapOf(0 to true, 1 to false))
        assertEquals(setOf(0), overlay.enabledTracks)
    }

    @Test
    fun aTapOnASubtitleInsideTheVideoFrameSelectsItAndTellsTheHost() {
        val overlay = TextOverlayView(context, null)
        // A 1920x1080 video in a 1080x1920 view is drawn in a 607.5 px band from y = 656.25.
        overlay.videoSize = Size(1920, 1080)
        overlay.layout(0, 0, 1080, 1920)
        overlay.setSubtitleItems(listOf(first))
        // Only subtitles active at the current time can be hit by a tap, so the time is set inside
        // "a".
        overlay.currentVideoTime = 2000
        var tapped = 0
        overlay.onTextTapped = { tapped++ }

        val now = SystemClock.uptimeMillis()
        // The item's default position is (0.5, 0.8) of the frame: y = 656.25 + 0.8 * 607.5 = 1142.
        val onText = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540f, 1142f, 0)
        // The tap is consumed and also reported through onTextTapped, which is how the host learns
        // of it.
        assertTrue(overlay.onTouchEvent(onText))
        assertEquals("a", overlay.getSelectedSubtitleItem()?.id)
        assertEquals(1, tapped)

        // Outside the video frame (the bar above it) the tap only clears the selection.
        val outside = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540f, 300f, 0)
        // The tap is still consumed outside the frame, but it does not reach onTextTapped.
        assertTrue(overlay.onTouchEvent(outside))
        assertEquals(null, overlay.getSelectedSubtitleItem())
        assertEquals(1, tapped)
    }

    @Test
    fun aDisabledSecondaryTrackIsNotTappableWhenItSharesTheOnlyLane() {
        val view = timeline()
        // No two subtitles overlap, so one lane is in use; the secondary track is switched off.
        val secondary = SubtitleItem(id = "s", text = "welt", startTimeMs = 3000, endTimeMs = 4000, track = 1)
        // "s" fills the gap between "a" and "b", so all three share one lane, and a tap at 3500 ms
        // lands only on "s".
        view.setSubtitleItems(listOf(first, second, secondary))
        view.setTrackStates(mapOf(0 to true, 1 to false))
        val selected = mutableListOf<String>()
        view.onSubtitleSelected = { selected += it }

        view.touch(MotionEvent.ACTION_DOWN, 1000f + 3500f / 5)
        view.touch(MotionEvent.ACTION_UP, 1000f + 3500f / 5)

        // Because track 1 is off, the bar under the finger is ignored, and no selection is made.
        assertEquals(emptyList<String>(), selected)
    }

    @Test
    fun theTrackTogglesTakeTapsOnlyWhileTheyAreShownNearTheStart() {
        val view = timeline()
        view.setSubtitleItems(listOf(first, SubtitleItem(id = "t", text = "hallo", startTimeMs = 1000, endTimeMs = 3000, track = 1)))
        // The view draws once before timelineBoundsForTesting is read, so the bounds come from a
        // drawn, laid-out timeline.
        view.draw(android.graphics.Canvas())
        val (top, bottom) = view.timelineBoundsForTesting
        // The second lane's switch: two lanes, each losing 4 px at its bottom.
        val x = TimelineView.togglePaddingStartOf(view) + TimelineView.switchTrackWidthOf(view) / 2
        // With two lanes, the second fills the lower half of the timeline bounds and its centre is
        // at 3/4. Each lane loses 4 px at its bottom, so the centre moves up by 2.
        val y = top + (bottom - top) * 3 / 4 - 2f

        view.currentTime = 2000
        view.touch(MotionEvent.ACTION_DOWN, x, y)
        // At 2000 ms the switches are not shown, so the tap changes nothing, and the map stays
        // empty.
        assertEquals(emptyMap<Int, Boolean>(), view.getEnabledTrackMap())

        view.currentTime = 0
        view.touch(MotionEvent.ACTION_DOWN, x, y)
        // At time 0 the switch is shown, and a tap turns track 1 off. Only the changed track shows
        // up in the map.
        assertEquals(mapOf(1 to false), view.getEnabledTrackMap())
    }

    @Test
    fun inSingleSubtitleModeASetTextRangeGetsDraggableHandles() {
        val view = timeline()
        view.multiSubtitleMode = false
        // In single mode, the handles follow textStartTime and textEndTime, not a selected
        // subtitle.
        view.textStartTime = 1000
        view.textEndTime = 3000
        val timings = mutableListOf<Pair<Long, Long>>()
        view.onTextTimingChanged = { start, end -> timings += start to end }

        view.touch(MotionEvent.ACTION_DOWN, 1000f + 3000f / 5)
        view.touch(MotionEvent.ACTION_MOVE, 1000f + 3500f / 5)
        view.touch(MotionEvent.ACTION_UP, 1000f + 3500f / 5)

        // A single entry means the finger lifting does not report the timing again.
        assertEquals(listOf(1000L to 3500L), timings)
    }

    @Test
    fun aTapPicksTheVisibleSubtitleNotOneOnADisabledTrackAboveIt() {
        val overlay = TextOverlayView(context, null)
        overlay.videoSize = Size(1920, 1080)
        overlay.layout(0, 0, 1080, 1920)
        // Multi-subtitle mode is on here, so the overlay shows the subtitles of more than one
        // track, and the tap has to choose between overlapping items.
        overlay.multiSubtitleMode = true
        // Both sit at the default position; the translation, later in the list, is drawn on top
        // when its track is on.
        val translated = SubtitleItem(id = "t", text = "hallo", startTimeMs = 1000, endTimeMs = 3000, track = 1)
        overlay.setSubtitleItems(listOf(first, translated))
        // With track 1 off, "t" must be skipped even though it lies later in the list and under
        // the same point.
        overlay.setTrackEnabledStates(mapOf(0 to true, 1 to false))
        overlay.currentVideoTime = 2000

        val now = SystemClock.uptimeMillis()
        assertTrue(overlay.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540f, 1142f, 0)))
        // The tap is at the same frame point as in the earlier overlay test (540, 1142), so only
        // the track state decides the result.
        assertEquals("a", overlay.getSelectedSubtitleItem()?.id)
    }
}
