/*
 * Runs one of four deferred actions, chosen by tag, on four untyped values fixed at construction.
 * The actions are: cancel and reschedule WorkManager work (0), install a window callback and
 * register a first-draw listener (14), draw a view onto a canvas under a latch (15), or finish a
 * video export in VideoEditorActivity (16). Callers must pass objects of the types the chosen
 * branch casts to; a mismatch only fails with ClassCastException when run executes. Tag 16 reads
 * and replaces state on the activity's export progress dialog and may post a delayed follow-up on
 * the activity handler.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioTrack
import android.net.Uri
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.work.impl.WorkDatabase
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers

import io.sentry.ILogger
import io.sentry.SentryLevel
import io.sentry.android.core.BuildInfoProvider
import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.android.core.internal.util.FirstDrawDoneListener

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.logging.Logger

import dorvaren.app.VideoEditorActivity

import kotlin.jvm.internal.Ref

import org.json.JSONObject

import androidx.work.Configuration
import androidx.appcompat.app.AlertDialog
import app.ui2.ActionClickListener
import app.ui2.ComparatorByKey
import app.ui2.ExportDialogClickListener
import app.ui2.ExportProgressDialog
import app.ui2.SubtitleUtils
import androidx.work.impl.model.WorkGenerationalId
import dorvaren.app.lambdas.DispatchLambda

/**
 * Runnable that performs one of several deferred actions, selected by [tag],
 * on the four captured values.
 */
class TaskRunnable : Runnable {

    /**
     * These slots carry no type of their own. Each branch of run casts them differently, so what
     * each slot means depends entirely on tag.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val tag: Int

    /**
     * The parameter order puts third before first, and each argument is assigned by name. Callers
     * must follow this order, not the order in which the fields are declared.
     */
    constructor(third: Any?, first: Any?, second: Any?, fourth: Any?, tag: Int) {
        this.third = third
        this.first = first
        this.second = second
        this.fourth = fourth
        this.tag = tag
    }

    /**
     * Tags other than 0, 14, 15 and 16 match no branch, so run returns without doing anything.
     */
    override fun run() {
        when (tag) {
            0 -> {
                // Work under this id is cancelled on every scheduler before the schedulers are
                // handed to Schedulers.schedule.
                val schedulers = this.third as List<Scheduler>
                val iterator = schedulers.iterator()
                while (iterator.hasNext()) {
                    iterator.next().cancel((this.first as WorkGenerationalId).workSpecId)
                }
                // The same list whose members were just told to cancel is passed on here, together
                // with the configuration and database from the remaining slots.
                Schedulers.schedule(this.second as Configuration, this.fourth as WorkDatabase, schedulers)
            }
            14 -> {
                val window = this.third as Window
                // peekDecorView returns null when the decor view has not been created yet. In that
                // case neither the callback nor the draw listener is installed, and nothing
                // retries later.
                val decorView = window.peekDecorView()
                if (decorView != null) {
                    window.callback = this.first as Window.Callback
                    FirstDrawDoneListener.registerForNextDraw(decorView, this.second as Runnable, this.fourth as BuildInfoProvider)
                }
            }
            15 -> {
                val view = this.third as View
                val canvas = this.first as Canvas
                val logger = this.second as ILogger
                val latch = this.fourth as CountDownLatch
                try {
                    view.draw(canvas)
                } catch (e: Throwable) {
                    // Catching Throwable means even errors from draw are logged here instead of
                    // escaping run.
                    logger.log(SentryLevel.ERROR, "Taking screenshot failed (view.draw).", e)
                } finally {
                    // countDown sits in finally so a thread waiting on the latch is released
                    // whether draw succeeds or throws. Without it, a failed draw would leave that
                    // waiter blocked.
                    latch.countDown()
                }
            }
            16 -> {
                val activity = this.third as VideoEditorActivity
                val ref = this.first as Ref.BooleanRef
                val ref2 = this.second as Ref.ObjectRef<*>
                val outputPath = this.fourth as String
                // This runs before the flag check, so it happens on both paths.
                activity.disableScreenWake()
                // When the flag is set, this branch skips the completion dialog and the delayed
                // follow-up; only disableScreenWake runs.
                if (!ref.element) {
                    val progressDialog = activity.exportProgressDialog

                    // With no progress dialog, all UI updates are skipped, but the delayed
                    // follow-up below can still be posted.
                    if (progressDialog != null) {
                        progressDialog.updateProgress("Video exported successfully!", 100.0f)
                        val context = progressDialog.context
                        // On this path the dialog stays open. The progress bar and status text are
                        // hidden (8 is View.GONE) and the action button is relabelled Close.
                        if (!SubtitleUtils.isDebuggable(context)) {
                            val progressBar = progressDialog.progressBar
                            if (progressBar != null) {
                                progressBar.setVisibility(8)
                            }
                            val progressText = progressDialog.statusText
                            if (progressText != null) {
                                progressText.setVisibility(8)
                            }
                            val actionButton = progressDialog.actionButton
                            if (actionButton != null) {
                                actionButton.setText("Close")
                            }
                            // The button field is read again here, and its click listener is
                            // replaced with an ActionClickListener built from this dialog.
                            val actionButton2 = progressDialog.actionButton
                            if (actionButton2 != null) {
                                actionButton2.setOnClickListener(ActionClickListener(progressDialog, 1))
                            }
                        } else {
                            progressDialog.startPhase("Export completed!")
                            if (!SubtitleUtils.isActivityValid(context)) {
                                SentryLogcatAdapter.w("ExportProgressDialog", "Cannot show debug summary - activity is not valid")
                            } else {
                                // elapsed is wall-clock milliseconds since exportStartTime. It
                                // serves as the denominator for every percentage below, which is
                                // why later steps check it against zero.
                                val elapsed = System.currentTimeMillis() - progressDialog.exportStartTime
                                val createVerticalLayout = LinearLayout(context)
                                // Orientation 1 is LinearLayout.VERTICAL, and typeface style 1
                                // below is Typeface.BOLD.
                                createVerticalLayout.setOrientation(1)
                                createVerticalLayout.setPadding(24, 24, 24, 24)

                                val textView = TextView(context)
                                textView.setText("Export Performance Summary")
                                textView.setTextSize(18f)
                                textView.setTypeface(null, 1)
                                textView.setPadding(0, 0, 0, 16)
                                createVerticalLayout.addView(textView)

                                val textView2 = TextView(context)
                                textView2.setText("Total Export Time: " + ExportProgressDialog.formatDuration(elapsed))
                                textView2.setTextSize(16f)
                                textView2.setTypeface(null, 1)
                                textView2.setTextColor(Color.parseColor("#FF6200EE"))
                                textView2.setPadding(0, 0, 0, 16)
                                createVerticalLayout.addView(textView2)

                                val textView3 = TextView(context)
                                textView3.setText("Phase Breakdown:")
                                textView3.setTextSize(14f)
                                textView3.setTypeface(null, 1)
                                textView3.setPadding(0, 0, 0, 8)
                                createVerticalLayout.addView(textView3)

                                // Each element is later cast to Pair, whose second value must be a
                                // Number holding milliseconds. ComparatorByKey(1) decides the
                                // display order.
                                val sortedPhases: Iterable<*> = progressDialog.phaseDurations.toList().sortedWith(ComparatorByKey(1))
                                val destination = ArrayList<Any?>()
                                // Only list phases longer than 50 ms or taking at least 1% of the total time
                                for (next in sortedPhases) {
                                    val phase = next as Pair<*, *>
                                    val duration = (phase.second as Number).toLong()
                                    // For example, with elapsed 10000: a 40 ms phase is dropped
                                    // (40/10000 = 0.004), while a 120 ms phase is kept. With
                                    // elapsed 2000, a 30 ms phase is kept (0.015). When elapsed is
                                    // 0, only the 50 ms rule applies.
                                    if (!(duration > 50 || (elapsed > 0 && duration.toFloat() / elapsed >= 0.01f))) continue
                                    destination.add(next)
                                }

                                for (entry in destination) {
                                    val phase = entry as Pair<*, *>
                                    val name = phase.first as String?
                                    val duration = (phase.second as Number).toLong()
                                    // The percentage is truncated, not rounded: 120 ms of 10000
                                    // gives 1.2, shown as 1%. When elapsed is 0 it shows 0%.
                                    val percentage = if (elapsed > 0) (duration.toFloat() / elapsed * 100).toInt() else 0
                                    val phaseText = TextView(context)
                                    phaseText.setText("• $name: ${ExportProgressDialog.formatDuration(duration)} ($percentage%)")
                                    phaseText.setTextSize(12f)
                                    phaseText.setPadding(16, 4, 0, 4)
                                    phaseText.setTextColor(Color.parseColor("#FF757575"))
                                    createVerticalLayout.addView(phaseText)
                                }

                                val scrollView = ScrollView(context)
                                scrollView.addView(createVerticalLayout)
                                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                                val layoutParams = LinearLayout.LayoutParams(-1, -2)
                                layoutParams.setMargins(0, 0, 0, 16)
                                scrollView.setLayoutParams(layoutParams)

                                val createVerticalLayout2 = LinearLayout(context)
                                createVerticalLayout2.setOrientation(1)
                                createVerticalLayout2.setPadding(32, 32, 32, 32)
                                createVerticalLayout2.addView(scrollView)

                                // The existing dialog is dismissed before the summary is built, so
                                // only one dialog is on screen at a time.
                                val alertDialog = progressDialog.dialog
                                if (alertDialog != null) {
                                    alertDialog.dismiss()
                                }
                                val alertDialogBuilder = AlertDialog.Builder(context).setView(createVerticalLayout2)
                                // A non-cancelable dialog ignores back presses and outside
                                // touches, so the Continue button is the way out.
                                alertDialogBuilder.setCancelable(false)
                                alertDialogBuilder.setPositiveButton("Continue", ExportDialogClickListener(progressDialog, 3))
                                val alertDialog2 = alertDialogBuilder.create()
                                // The summary dialog is stored back on progressDialog, replacing
                                // the dismissed one, so later uses of progressDialog.dialog reach
                                // it.
                                progressDialog.dialog = alertDialog2
                                alertDialog2.show()
                            }
                        }
                    }
                    // Debuggable builds skip the delayed follow-up task
                    try {
                        // Mask 2 is ApplicationInfo.FLAG_DEBUGGABLE. The return leaves run
                        // entirely, and an exception here is swallowed so the post below still
                        // happens.
                        if ((activity.getApplicationInfo().flags and 2) != 0) return
                    } catch (e: Exception) {
                    }
                    // The follow-up runs about 2000 ms later on the activity handler and captures
                    // both the activity and ref2.
                    activity.handler.postDelayed({ DispatchLambda(24, activity, ref2).invoke() }, 2000L)
                }
            }
        }
    }
}
