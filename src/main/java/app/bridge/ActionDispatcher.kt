package app.bridge

import android.content.ClipData
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor
import app.ui.ContentBuilder
import app.ui.InsetsListener
import app.ui.LegacyContentBuilder
import app.ui.ViewContent
import app.ui.WindowInsetsState
import cachedata.QueueConverter
import cancellation.CancelListener
import captions.CuesReceiver
import com.applovin.impl.f5
import com.applovin.shadow.okhttp3.Call
import com.applovin.shadow.okhttp3.EventListener
import com.applovin.shadow.okhttp3.internal.Util
import compat.Accumulator
import compat.Background
import compat.Carrier
import dbhelper.OpenHelper
import dbhelper.OpenHelperConfig
import dbhelper.OpenHelperFactory
import dbimpl.SqliteHelper
import display.DensityOwner
import futures.AsyncTransform
import futures.ListenableResult
import inputcontent.InputContent
import io.sentry.W1_2
import io.sentry.Y_2
import io.sentry.android.core.E_2
import io.sentry.android.core.P
import io.sentry.m1_2
import io.sentry.r1_2
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import dorvaren.app.R
import dorvaren.app.VideoEditorActivity
import lambdas.Callback
import listutil.Iterables
import logs.DroppedEventStats
import mapping.Mapper
import menus.MenuItemClickListener
import persistence.EventStore
import registry.Registrations
import sync.GuardedBlock
import text.Strings
import tokens.Token

/** One class serving many callback interfaces; `kind` picks the behaviour where an interface is served more than once. */
class ActionDispatcher(@JvmField val target: Any?, @JvmField val kind: Int) :
    OpenHelperFactory, CancelListener, ListenerSet.IterationFinishedEvent<Any>,
    AsyncTransform, DefaultTrackSelector.TrackInfo.Factory<DefaultTrackSelector.TrackInfo>,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory,
    BinarySearchSeeker.SeekTimestampConverter, ReorderingBufferQueue.OutputConsumer, Consumer<Any>,
    Mapper, com.applovin.impl.sdk.c_2.b_2, r1_2,
    io.sentry.util.d_2, m1_2, EventListener.Factory,
    InsetsListener, MenuItemClickListener, GuardedBlock {

    /**
     * For kind 21 this returns the serializer of the target. Otherwise it builds the breadcrumbs
     * queue from "breadcrumbs.json" in the ".scope-cache" directory. When there is no such
     * directory or the file cannot be opened, a b_2 queue is returned instead.
     */
    override fun d(): Any? {
        when (kind) {
            21 -> return (target as io.sentry.cache.c_2).a.getSerializer()
            else -> {
                val cache = target as io.sentry.cache.f_2
                val options = cache.a
                val dir = io.sentry.cache.a_2.b(options, ".scope-cache")
                val queue: io.sentry.cache.tape.d_2
                if (dir == null) {
                    options.getLogger().k(W1_2.INFO, "Cache dir is not set, cannot store in scope cache")
                    queue = io.sentry.cache.tape.b_2()
                } else {
                    val file = File(dir, "breadcrumbs.json")
                    val fileQueue: io.sentry.cache.tape.g_2 = try {
                        val maxBreadcrumbs = options.getMaxBreadcrumbs()
                        // The file handle is closed if the constructor throws, so a failed open
                        // does not leak it. Only an IOException reaches the retry below; any other
                        // Throwable propagates.
                        val raf = io.sentry.cache.tape.g_2.r(file)
                        try {
                            io.sentry.cache.tape.g_2(file, raf, maxBreadcrumbs)
                        } catch (e: Throwable) {
                            raf.close()
                            throw e
                        }
                    } catch (e: IOException) {
                        // a broken file is deleted and opened once more
                        try {
                            // The file is deleted before the second attempt, so its old contents
                            // are lost. A second IOException is logged and not rethrown.
                            file.delete()
                            val maxBreadcrumbs = options.getMaxBreadcrumbs()
                            val raf = io.sentry.cache.tape.g_2.r(file)
                            try {
                                io.sentry.cache.tape.g_2(file, raf, maxBreadcrumbs)
                            } catch (e2: Throwable) {
                                raf.close()
                                throw e2
                            }
                        } catch (e2: IOException) {
                            options.getLogger().g(W1_2.ERROR, "Failed to create breadcrumbs queue", e2)
                            return io.sentry.cache.tape.b_2()
                        }
                    }
                    queue = io.sentry.cache.tape.c_2(fileQueue, QueueConverter(cache))
                }
                return queue
            }
        }
    }

    override fun f(scope: Y_2) {
        when (kind) {
            15 -> {
                val current = scope.t()
                (target as AtomicReference<Any?>).set(current)
            }
            16 -> {
                val p = target as P
                // Zero means unset. Only the first scope whose q() record has a non-null a stores
                // its time; later calls never overwrite it.
                if (p.a.get() == 0L) {
                    val record = scope.q()
                    val v = record?.a
                    if (v != null) {
                        p.a.set(v.time)
                    }
                }
            }
            17 -> {
                val p = target as AtomicBoolean
                val record = scope.q()
                // This only ever sets true, never back to false.
                record?.a?.let {
                    p.set(true)
                }
            }
            18 -> {
                val p = target as io.sentry.android.core.internal.gestures.f_2
                scope.F(tasks.DeferredAction(17, p, scope))
            }
            19 -> {
                val p = target as io.sentry.android.replay.capture.h_2
                scope.i(p.i())
            }
            else -> {
                val strategy = target as io.sentry.android.replay.capture.q_2
                scope.i(strategy.i())
                val name = scope.E()
                // Only the text after the last '.' is kept, with the whole name passed as the
                // third argument. A null name stays null.
                val screen = if (name != null) {
                    Strings.afterLast('.', name, name)
                } else {
                    null
                }
                val property = io.sentry.android.replay.capture.e_2.r[2]
                val m = strategy.m
                // getAndSet swaps the stored screen atomically. The change task is built only when
                // the screen differs, so repeated reports of the same screen do nothing.
                val previous = m.b.getAndSet(screen)
                if (previous != screen) {
                    val task = io.sentry.android.replay.capture.c_2(previous, screen, m.d, 5)
                    val owner = m.c
                    val onMainThread = owner.a.getThreadChecker().c()
                    val options = owner.a
                    // On the main thread the task is handed to a background submit. Elsewhere it
                    // runs inline, and any Throwable is logged rather than thrown.
                    if (onMainThread) {
                        Background.submitSafely(
                            io.sentry.android.replay.capture.e_2.g(owner), options, "CaptureStrategy.runInBackground",
                            io.sentry.android.replay.capture.b_2(task, 5)
                        )
                    } else {
                        try {
                            task.invoke()
                        } catch (e: Throwable) {
                            options.getLogger()
                                .g(W1_2.ERROR, "Failed to execute task CaptureStrategy.runInBackground", e)
                        }
                    }
                }
            }
        }
    }

    /**
     * The list is copied and the reference is swapped while the lock is held. Readers that already
     * hold the old list keep an unchanged snapshot. If the callback is absent, an equal copy
     * replaces the list.
     */
    fun unregister() {
        val callback = target as Callback
        synchronized(Registrations.lock) {
            val items: Iterable<Any?> = Registrations.items
            val list = ArrayList<Any?>(Iterables.sizeOrDefault(items, 10))
            // only the first entry equal to the callback is left out
            var removed = false
            for (item in items) {
                var keep = true
                if (!removed && item == callback) {
                    removed = true
                    keep = false
                }
                if (keep) {
                    list.add(item)
                }
            }
            Registrations.items = list
        }
    }

    override fun timeUsToTargetTime(l1: Long): Long {
        return (target as FlacStreamMetadata).getSampleNumber(l1)
    }

    override fun consume(l1: Long, array: ParsableByteArray) {
        FragmentedMp4Extractor.c(target as FragmentedMp4Extractor, l1, array)
    }

    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection {
        return RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definition)
    }

    override fun accept(value: Any) {
        when (kind) {
            9 -> SubtitleExtractor.a(target as SubtitleExtractor, value as CuesWithTiming)
            else -> (target as CuesReceiver).onCues(value as CuesWithTiming)
        }
    }

    override fun apply(value: Any?): ListenableResult {
        return SimpleBasePlayer.r(target as ListenableResult, value)
    }

    override fun a(event: com.applovin.impl.sdk.c_2.a_2) {
        com.applovin.impl.sdk.d_2.b(target as com.applovin.impl.sdk.d_2, event)
    }

    override fun c(value: Token) {
        val o = Token(4)
        (target as Y_2).y(o)
    }

    fun commitContentCompat(l: Carrier, flags: Int, args: Bundle?): Boolean {
        // flag bit 1 asks for the content permission before the content is passed on
        var extras = if (Build.VERSION.SDK_INT >= 25 && (flags and 1) != 0) {
            try {
                (l.value as InputContent).requestPermission()
            } catch (e: Exception) {
                E_2.s("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = (l.value as InputContent).getWrapped() as Parcelable
            // The caller's bundle is copied so that adding the extra never changes it.
            val ar = if (args == null) Bundle() else Bundle(args)
            ar.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
            ar
        } else {
            args
        }

        val p0 = l.value as InputContent
        val clip = ClipData(p0.getDescription(), ClipData.Item(p0.getContent()))

        val builder: ContentBuilder = if (Build.VERSION.SDK_INT >= 31) {
            Carrier(clip, 2)
        } else {
            val legacy = LegacyContentBuilder()
            legacy.clip = clip
            legacy.source = 2
            legacy
        }
        builder.setLink(p0.getLink())

        builder.setExtras(extras)
        val dest = builder.build()
        // This returns true only when receiveContent returns null.
        return ViewContent.receiveContent(target as View, dest) == null
    }

    /**
     * For example, 16 dp at density 2.0 gives 32.0 px.
     */
    fun dpToPx(dp: Float): Float {
        return dp * (target as DensityOwner).metrics.getDensity()
    }

    override fun invoke(value: Any, flags: FlagSet) {
        SimpleBasePlayer.s(target as SimpleBasePlayer, value as Player.Listener, flags)
    }

    override fun execute(): Any? {
        val p = target as EventStore
        val v = DroppedEventStats.INITIAL
        var map = Accumulator(8)
        val database = p.getDatabase()
        var dropped = HashMap<Any, Any>()
        // The transaction always ends in finally. It is marked successful only when the query and
        // the cursor handling complete without throwing.
        database.beginTransaction()
        var v2: DroppedEventStats? = null
        try {
            val cursor = database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>())
            v2 = EventStore.tryWithCursor(cursor, androidx.media3.exoplayer.source.h_2(p, dropped, map, 11)) as DroppedEventStats
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return v2
    }

    override fun create(call: Call): EventListener {
        return Util.a(target as EventListener, call)
    }

    override fun create(i: Int, group: TrackGroup, iss: IntArray): List<DefaultTrackSelector.TrackInfo> {
        return DefaultTrackSelector.b(target as DefaultTrackSelector.Parameters, i, group, iss)
    }

    /**
     * Only the bottom padding is replaced by the bottom inset, and the other sides keep their
     * padding. The insets are returned as received.
     */
    override fun onApplyInsets(view: View, windowInsets: WindowInsetsState): WindowInsetsState {
        when (kind) {
            26 -> {
                val p = target as List<View>
                val f = windowInsets.impl.getInsets(7)
                for (bottomTarget in p) {
                    bottomTarget.setPadding(
                        bottomTarget.getPaddingLeft(),
                        bottomTarget.getPaddingTop(),
                        bottomTarget.getPaddingRight(),
                        f.bottom,
                    )
                }
                return windowInsets
            }
            else -> {
                val f = windowInsets.impl.getInsets(7)
                val insets = target as NestedScrollView?
                insets?.setPadding(insets.getPaddingLeft(), insets.getPaddingTop(), insets.getPaddingRight(), f.bottom)
                return windowInsets
            }
        }
    }

    override fun onCancel() {
        val p = target as tasks.Cancelable
        p.cancel()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        val p0 = item
        val state = VideoEditorActivity.DEFAULT_STATE
        val p = target as VideoEditorActivity
        // A null item throws here. Only exportSave is handled; any other item returns false.
        if (p0!!.getItemId() == R.id.exportSave) { p.saveExport(); return true }
        return false
    }

    override fun create(config: OpenHelperConfig): OpenHelper {
        val p = target as Context
        val callback = config.callback
        val name = config.name
        // An empty name is rejected just like a null one.
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        val c = SqliteHelper(p, name, callback, true, true)
        return io.sentry.android.sqlite.e_2.e(c)
    }

    override fun transform(value: Any?): Any? {
        return com.applovin.impl.sdk.ad.b_2.I(target as com.applovin.impl.sdk.ad.e_2, value as f5)
    }

}
