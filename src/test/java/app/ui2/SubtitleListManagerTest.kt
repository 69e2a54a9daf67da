/*
 * Tests SubtitleListManager's rules for editing, lookup and selection, using items put straight
 * into its list. An update must keep the stored id, must leave the list untouched when its input
 * is bad, and must report the new list and the new selection through the two listeners. Whether an
 * item is active is checked at a time where one item ends and the next begins.
 */
package app.ui2

import android.graphics.PointF
import dorvaren.app.SubtitleItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleListManagerTest {

    /**
     * Items are added to the list directly, before any listener is set, so setup publishes nothing
     * and published holds only what updateItem sends.
     */
    private fun manager(vararg items: SubtitleItem) = SubtitleListManager().apply { this.items.addAll(items) }

    @Test
    fun updateKeepsTheIdRefreshesTheSelectionAndNotifies() {
        val first = SubtitleItem(id = "a", text = "hello", startTimeMs = 0, endTimeMs = 1000)
        val m = manager(first, SubtitleItem(id = "b", text = "world", startTimeMs = 1000, endTimeMs = 2000))
        val published = mutableListOf<List<SubtitleItem>>()
        val selected = mutableListOf<SubtitleItem?>()
        m.listener = { published += it }
        m.selectionChangeListener = { selected += it }
        m.selectSubtitle("a")

        // The replacement carries the id "other", yet the stored item keeps id a, so the
        // selection, which is still a, now shows the new text.
        assertTrue(m.updateItem("a", first.copy(id = "other", text = "hi")))
        assertEquals("a", m.items[0].id)
        assertEquals("hi", m.selectedSubtitle?.text)
        assertEquals(listOf("hi", "world"), published.single().map { it.text })
        assertEquals("hi", selected.last()?.text)
    }

    @Test
    fun updateRefusesUnknownIdsAndInvalidItems() {
        val item = SubtitleItem(id = "a", text = "hello")
        val m = manager(item)
        assertFalse(m.updateItem("missing", item))
        assertFalse(m.updateItem("a", item.copy(text = "")))
        // An x of 1.5 lies outside 0 to 1, so the item is refused in the same way as an empty
        // text.
        assertFalse(m.updateItem("a", item.copy(position = PointF(1.5f, 0.5f))))
        assertEquals("hello", m.items.single().text)
    }

    @Test
    fun activeItemsEndExclusiveAndUnknownSelectionClears() {
        val m = manager(
            SubtitleItem(id = "a", text = "one", startTimeMs = 0, endTimeMs = 1000),
            SubtitleItem(id = "b", text = "two", startTimeMs = 1000, endTimeMs = 2000)
        )
        // At 1000 ms, a has just ended and b has just started, so a start time counts as active
        // and an end time does not.
        assertEquals(listOf("b"), m.findActiveItems(1000).map { it.id })
        m.selectSubtitle("a")
        m.selectSubtitle("zzz")
        assertNull(m.selectedSubtitle)
    }
}
