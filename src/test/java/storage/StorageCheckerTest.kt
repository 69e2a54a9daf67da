/*
 * Checks at 8 Mbit/s that StorageChecker accepts a duration needing half the usable space of the
 * files directory and rejects one needing twice that space.
 */
package storage

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageCheckerTest {
    @Test
    fun theNeedGrowsWithTheDurationAtTheGivenBitrate() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val free = context.filesDir.usableSpace
        val checker = StorageChecker(context, 8)
        // At 8 Mbit/s a second needs 1,000,000 bytes: half the free space fits, twice it doesn't.
        assertTrue(checker.hasEnoughSpace(free / 2 / 1000))
        assertFalse(checker.hasEnoughSpace(free * 2 / 1000))
        assertTrue(checker.hasEnoughSpace(-1L))
    }
}
