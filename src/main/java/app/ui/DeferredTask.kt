/*
 * Runs one of two deferred jobs picked by action. Code 2 checks an export output file and resumes
 * a suspended coroutine, and any other code advances a typewriter animation on a welcome title.
 * The four untyped slots are cast differently per job, so callers must pack them in the order each
 * branch reads.
 */
package app.ui

import app.ui2.ExportCallbacks
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import dorvaren.app.WelcomeActivity
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/** Runnable whose [action] selects one of several deferred tasks. */
class DeferredTask : Runnable {
    private val first: Any?
    private val second: Any?
    private val third: Any?
    private val fourth: Any?
    private val action: Int

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, action: Int) {
        this.action = action
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (action) {
            2 -> {
                val file = first as File
                // A missing or zero-length file counts as failure, and the continuation is resumed
                // on both the success and the failure path.
                if (file.exists() && file.length() > 0) {
                    val listener = second as? ExportCallbacks
                    listener?.showStatus("Export completed", 100f)
                    (third as Continuation<Unit>).resumeWith(Result.success(Unit))
                } else {
                    (third as Continuation<Unit>).resumeWith(Result.failure(IllegalStateException("Output file not created: " + fourth as String)))
                }
            }
            else -> {
                // Typewriter step: show one more character of the title, then reschedule
                val activity = third as WelcomeActivity
                val title = second as String
                val shownChars = first as Ref.IntRef
                try {
                    // The <= lets the full title show before completion: for "Hi" with the counter
                    // at 0, the ticks show "", "H" and "Hi", and the fourth tick calls onComplete.
                    if (shownChars.element <= title.length) {
                        activity.tvWelcomeTitle.text = title.substring(0, shownChars.element)
                        // Reposting this same instance reuses the shared IntRef, so the count
                        // carries across 120 ms ticks.
                        shownChars.element++
                        activity.tvWelcomeTitle.postDelayed(this, 120)
                    } else {
                        val onComplete = fourth as Function0<*>?
                        onComplete?.invoke()
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("WelcomeActivity", "Error in typewriter animation step", e)
                }
            }
        }
    }
}
