/*
 * Turns an integer kind into a no-argument callback that writes one debug log line for an ad
 * event, where kinds 0 and 2 do nothing. The companion holds one shared instance for each kind.
 */
package app.ui2

import android.util.Log

class AdEventLogger(val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> Unit
            1 -> Log.d("MainActivity", "Ad shown for project tap")
            2 -> Unit
            3 -> Log.d("VideoEditorActivity", "Ad shown")
            4 -> Log.d("VideoEditorActivity", "Ad failed to show")
            5 -> Log.d("VideoEditorActivity", "Ad closed")
            else -> Log.d("VideoEditor", "Ad shown for export")
        }
    }

    companion object {
        @JvmField
        val ignoreAd = AdEventLogger(0)

        @JvmField
        val projectTapAd = AdEventLogger(1)

        @JvmField
        val ignoreAdAlt = AdEventLogger(2)

        @JvmField
        val videoAdShown = AdEventLogger(3)

        @JvmField
        val videoAdFailed = AdEventLogger(4)

        @JvmField
        val videoAdClosed = AdEventLogger(5)

        @JvmField
        val exportAdShown = AdEventLogger(6)
    }
}
