package app.ui

import android.animation.ValueAnimator
import android.view.MenuItem
import android.view.View
import app.graphics.AnimationBounds
import app.menu.CascadingPopup
import app.menu.MenuItemEntry
import app.menu.MenuLevel
import app.menu.MenuModel
import app.ui2.ExportCallbacks
import app.widget.HoverHandler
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

    /**
     * Arguments are stored out of order: the hover handler goes last, and this always selects
     * action 1.
     */
    constructor(e: HoverHandler?, b: MenuLevel?, c: MenuItemEntry?, d: MenuModel?) {
        this.first = b
        this.second = c
        this.third = d
        this.fourth = e
        this.action = 1
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (action) {
            0 -> {
                val c = second as InsetsAnimation
                val d = third as AnimationBounds
                // Start callbacks are dispatched before the animator starts.
                InsetsAnimationCallbacks.dispatchOnStart(first as View, c, d)
                (fourth as ValueAnimator).start()
            }
            1 -> {
                val b = first as MenuLevel?
                if (b != null) {
                    val e = fourth as HoverHandler
                    (e.popup as CascadingPopup).closingImmediately = true
                    b.menu.close(false)
                    (e.popup as CascadingPopup).closingImmediately = false
                }
                val c = second as MenuItem
                // Only an enabled item that has a submenu is performed.
                if (c.isEnabled && c.hasSubMenu()) {
                    (third as MenuModel).performItemAction(c, null, 4)
                }
            }
            2 -> {
                val file = first as File
                // An empty output file counts as failure, the same as a missing one.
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
                val d = third as WelcomeActivity
                val c = second as String
                val b = first as Ref.IntRef
                try {
                    val p = b
                    // Uses <= so the last step shows the whole title. With element starting at 0
                    // and title "Hi", runs show "", "H", "Hi" at 120 ms intervals, and a fourth
                    // run invokes the completion callback.
                    if (p.element <= c.length) {
                        d.tvWelcomeTitle.text = c.substring(0, p.element)
                        p.element++
                        d.tvWelcomeTitle.postDelayed(this, 120)
                    } else {
                        val e = fourth as Function0<*>?
                        e?.invoke()
                    }
                } catch (e: Exception) {
                    // Any exception ends the animation: nothing is rescheduled and the completion
                    // callback is not run.
                    SentryLogcatAdapter.e("WelcomeActivity", "Error in typewriter animation step", e)
                }
            }
        }
    }
}
