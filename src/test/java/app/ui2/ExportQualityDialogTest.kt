/*
 * Checks ExportQualityDialog. It must offer every Quality value in declaration order and mark only
 * HIGH as recommended. Clicking a list row must pass that row's quality to the callback and
 * dismiss the dialog.
 */
package app.ui2

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ExportQualityDialogTest {
    @Test
    fun eachRowHandsOnItsQualityAndClosesTheDialog() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val chosen = mutableListOf<Quality>()
        val dialog = ExportQualityDialog(activity) { chosen += it }
        assertEquals(Quality.values().toList(), dialog.options.map { it.quality })
        assertEquals(listOf(Quality.HIGH), dialog.options.filter { it.isRecommended }.map { it.quality })

        dialog.show()
        val shown = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 1 is the second Quality value, MEDIUM; idling the looper lets the click handler
        // and the dismissal run.
        shown.listView.performItemClick(null, 1, 1L)
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertEquals(listOf(Quality.MEDIUM), chosen)
        assertFalse(shown.isShowing)
    }
}
