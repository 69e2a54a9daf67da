package app.ui2

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class DelayedFlagJob(
    val firstFlag: MutableState<Boolean>,
    val secondFlag: MutableState<Boolean>,
    val thirdFlag: MutableState<Boolean>
) {

    // Sets the three flags one after another, 200 ms apart
    suspend fun run() {
        firstFlag.value = true
        // The whole run takes about 400 ms. If cancelled during a delay, the later flags stay
        // unchanged.
        delay(200)
        secondFlag.value = true
        delay(200)
        thirdFlag.value = true
    }
}
