/*
 * Shared helpers for editor tests. One opens the editor through Robolectric's full lifecycle with
 * string extras. The other runs the main looper in slices, with real pauses between them, until a
 * condition holds or the rounds run out.
 */
package dorvaren.app

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The editor as the app opens it: an intent with [extras], through the activity's whole setup. */
fun openEditor(vararg extras: Pair<String, String>): VideoEditorActivity {
    // Names the editor class explicitly, so no intent resolution is involved.
    val intent = Intent(ApplicationProvider.getApplicationContext<DorvarenApplication>(), VideoEditorActivity::class.java)
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    // setup() creates, starts, post-creates and resumes the activity, then makes it visible.
    return Robolectric.buildActivity(VideoEditorActivity::class.java, intent).setup().get()
}

/**
 * Lets the main looper and background work (repository, backend calls) run until [done] holds,
 * [rounds] times at most, 50 ms of looper time and [pauseMs] of real time each.
 */
fun settleLooper(rounds: Int, pauseMs: Long, done: () -> Boolean) {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The condition is checked after each slice. When the rounds run out the function simply
        // returns, and the caller's own asserts report the failure.
        if (done()) return
        // Idling only advances the looper clock; the real sleep lets threads off the main looper
        // make progress.
        Thread.sleep(pauseMs)
    }
}
