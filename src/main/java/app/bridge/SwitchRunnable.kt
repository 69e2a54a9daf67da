package app.bridge

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.BasePreloadManager
import androidx.media3.exoplayer.source.preload.PreloadException
import com.applovin.impl.a5_2
import com.applovin.impl.b5_2
import com.applovin.impl.c2_2
import com.applovin.impl.c4_2
import com.applovin.impl.d2_2
import com.applovin.impl.e1_2
import com.applovin.impl.h7
import com.applovin.impl.i8
import com.applovin.impl.l8
import com.applovin.impl.mediation.ads.MaxAdViewImpl
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.impl.n5_2
import com.applovin.impl.q2_2
import com.applovin.impl.q4_2
import com.applovin.impl.sdk.utils.ImageViewUtils
import com.applovin.impl.u0_2
import com.applovin.impl.v1_2
import com.applovin.impl.y0_2
import com.applovin.impl.z2_2
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinPostbackListener
import concurrent.FutureTransform
import concurrent.PendingFuture
import concurrent.ResultFuture
import core.LoadCallback
import core.Logger
import effects.EffectInfo
import emoji.ExecutorLoadCallback
import emoji.FontMetadataLoader
import emoji.MetadataLoader
import fonts.FontProviderLookup
import http.ForwardingCall
import http.HttpCallback
import http.HttpResponse
import listeners.ResultListener
import model.CallbackRelay
import text.FontLoaderConfig
import transition.AnimationInfo
import transition.EffectsController
import transition.Operation
import viewstate.StateApplier
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor

/**
 * Runs one of several deferred actions; [type] selects which one,
 * and [first], [second] and [third] carry its arguments.
 */
class SwitchRunnable : Runnable {
    /**
     * Picks the branch in run(); values 0 to 28 have their own branch, and every other value falls
     * to the last one.
     */
    @JvmField
    val type: Int

    /**
     * For types 1 to 28, first is passed as the leading argument and second and third follow; type
     * 0 instead reads a tracker, a future and a runner.
     */
    @JvmField
    val second: Any?

    @JvmField
    val first: Any?

    @JvmField
    val third: Any?

    constructor(future: PendingFuture<Any?>, result: ResultFuture<Any?>, transform: FutureTransform<Any?, Any?>) {
        // This constructor always builds type 6; the future goes into second and the result into
        // first, matching the order run() reads them.
        type = 6
        second = future
        first = result
        third = transform
    }

    /**
     * Every field is cast to what the chosen type expects, so a mismatched type and argument set
     * fails with ClassCastException only when run() executes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (type) {
            0 -> {
                val tracker = first as TaskTracker
                val future: Future<*> = second as PendingFuture<Any?>
                val runner = third as TaskRunner
                // Reschedule unless the future completes with a result saying otherwise.
                var reschedule = true
                // An interrupt or a failed future leaves reschedule at true, so the task is
                // reported for rescheduling rather than dropped.
                try {
                    reschedule = future.get() as Boolean
                } catch (e: InterruptedException) {
                } catch (e: ExecutionException) {
                }
                // Removal, logging and listener calls all happen under tracker.lock, forming one
                // critical section.
                synchronized(tracker.lock) {
                    val key = io.sentry.config.a_2.r(runner.spec)
                    val id = key.id
                    // Removes the entry only if it still maps to this runner; a different runner
                    // registered under the same id is kept.
                    if (tracker.getRunner(id) === runner) {
                        tracker.removeRunner(id)
                    }
                    Logger.get().debug(
                        TaskTracker.TAG,
                        TaskTracker::class.java.simpleName + " " + id + " executed; reschedule = " + reschedule
                    )
                    // Every listener receives the same key and reschedule value.
                    for (listener in tracker.listeners as ArrayList<TaskListener>) {
                        listener.onExecuted(key, reschedule)
                    }
                }
            }
            1 -> {
                val call = (first as CallbackRelay).call as ForwardingCall
                // Cancellation is checked when this runs, not when the response arrived, so a call
                // canceled in between reports failure instead of delivering the response.
                val canceled = call.delegate.isCanceled()
                val callback = second as HttpCallback
                if (canceled) {
                    // Canceled calls end in onFailure with an IOException, never in onResponse.
                    callback.onFailure(call, IOException("Canceled"))
                } else {
                    callback.onResponse(call, third as HttpResponse)
                }
            }
            // The stored Throwable is forwarded unchanged as the failure.
            2 -> {
                val call = (first as CallbackRelay).call as ForwardingCall
                (second as HttpCallback).onFailure(call, third as Throwable)
            }
            3 -> {
                val loaderConfig = first as FontLoaderConfig
                val callback = second as LoadCallback
                val executor = third as ThreadPoolExecutor
                // Any throwable here, including a missing font provider, goes to onFailed, and the
                // executor is then shut down.
                try {
                    val fontConfig = FontProviderLookup.find(loaderConfig.context)
                    if (fontConfig == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val loader = fontConfig.loader as FontMetadataLoader
                    // The executor is set under the loader's lock before load() starts.
                    synchronized(loader.lock) {
                        loader.executor = executor
                    }
                    (fontConfig.loader as MetadataLoader).load(ExecutorLoadCallback(callback, executor))
                } catch (e: Throwable) {
                    callback.onFailed(e)
                    executor.shutdown()
                }
            }
            4 -> {
                val awaitingContainerChanges = first as MutableList<Any?>
                val operation = second as Operation
                // The final state is applied only while the operation is still awaiting container
                // changes; removing it first means a second run for the same operation does
                // nothing.
                if (awaitingContainerChanges.contains(operation)) {
                    awaitingContainerChanges.remove(operation)
                    val view = operation.fragment.view
                    val finalState = operation.finalState
                    StateApplier.apply(finalState, view)
                }
            }
            5 -> {
                val controller = first as EffectsController
                val animationInfo: EffectInfo = third as AnimationInfo
                // The view transition ends before the animation is marked complete.
                controller.container.endViewTransition(second as View)
                animationInfo.complete()
            }
            6 -> {
                val result = first as ResultFuture<Any?>
                val transform = third as FutureTransform<Any?, Any?>
                // Type 6 comes from the three-argument constructor.
                Util.c(second as PendingFuture<Any?>, result, transform)
            }
            7 -> {
                val task = second as Runnable
                val extra = third
                Util.a(first as ResultFuture<Any?>, task, extra)
            }
            8 -> {
                // Types 8 to 28 each hand first, second and third, in that order, to a static
                // helper.
                val format = second as Format
                val evaluation = third as DecoderReuseEvaluation
                AudioRendererEventListener.EventDispatcher.h(
                    first as AudioRendererEventListener.EventDispatcher,
                    format,
                    evaluation
                )
            }
            9 -> {
                val listener = second as DrmSessionEventListener
                val error = third as Exception
                DrmSessionEventListener.EventDispatcher.e(
                    first as DrmSessionEventListener.EventDispatcher,
                    listener,
                    error
                )
            }
            10 -> {
                val error = second as PreloadException
                val source = third as MediaSource
                BasePreloadManager.c(first as BasePreloadManager, error, source)
            }
            11 -> {
                val firstText = second as String
                val secondText = third as String
                com.applovin.impl.adview.a_2.o(first as com.applovin.impl.adview.a_2, firstText, secondText)
            }
            12 -> {
                val view = second as View
                val items = third as List<*>
                c4_2.g(first as c4_2, view, items)
            }
            13 -> {
                val text = second as String
                val task = third as Runnable
                c4_2.a(first as c4_2, text, task)
            }
            14 -> {
                val item = second as c2_2
                val items = third as List<*>
                d2_2.b(first as d2_2, item, items)
            }
            15 -> {
                val ad = second as com.applovin.impl.sdk.ad.b_2
                val listener = third as ResultListener
                e1_2.b(first as e1_2, ad, listener)
            }
            16 -> {
                val items = second as List<*>
                val listener = third as ResultListener
                e1_2.a(first as e1_2, items, listener)
            }
            17 -> {
                val text = second as String
                val ad = third as com.applovin.impl.sdk.ad.b_2
                h7.b(first as com.applovin.impl.sdk.k, text, ad)
            }
            18 -> {
                val request = second as com.applovin.impl.sdk.network.e_2
                val listener = third as AppLovinPostbackListener
                i8.d(first as i8, request, listener)
            }
            19 -> {
                val text = second as String
                val task = third as q4_2
                l8.d(first as WebView, text, task)
            }
            20 -> {
                val state = second as com.applovin.impl.mediation.ads.a_2.a_3
                val item = third as com.applovin.impl.i_2
                MaxAdViewImpl.l(first as MaxAdViewImpl, state, item)
            }
            21 -> {
                val item = second as z2_2
                val ad = third as MaxAd
                MaxFullscreenAdImpl.b_2.a(first as MaxFullscreenAdImpl.b_2, item, ad)
            }
            22 -> {
                val text = second as String
                val error = third as MaxError
                MaxFullscreenAdImpl.b_2.b(first as MaxFullscreenAdImpl.b_2, text, error)
            }
            23 -> {
                val item = second as b5_2
                val listener = third as a5_2.a_2
                n5_2.e(first as n5_2, item, listener)
            }
            24 -> {
                val text = second as String
                val ad = third as MaxAd
                q2_2.Q(first as MaxAdReviewListener, text, ad)
            }
            25 -> {
                val executor = second as Executor
                val listener = third as q4_2.b_2
                q4_2.a(first as q4_2, executor, listener)
            }
            26 -> {
                val request = second as com.applovin.impl.sdk.network.d_2
                val listener = third as AppLovinPostbackListener
                com.applovin.impl.sdk.network.b_2.e(first as com.applovin.impl.sdk.network.b_2, request, listener)
            }
            27 -> {
                val bitmap = second as Bitmap
                val imageView = third as ImageView
                ImageViewUtils.g(first as com.applovin.impl.sdk.k, bitmap, imageView)
            }
            28 -> {
                val item = second as com.applovin.impl.b_2
                val task = third as q4_2
                v1_2.l(first as v1_2, item, task)
            }
            else -> {
                // Reached for any type outside 0 to 28, including negative values.
                val item = second as u0_2
                val activity = third as Activity
                y0_2.b(first as y0_2, item, activity)
            }
        }
    }

    /**
     * Parameter order is first, second, third, then type; type is not range-checked, so any value
     * outside 0 to 28 runs the last branch.
     */
    constructor(first: Any?, second: Any?, third: Any?, type: Int) {
        this.type = type
        this.first = first
        this.second = second
        this.third = third
    }
}
