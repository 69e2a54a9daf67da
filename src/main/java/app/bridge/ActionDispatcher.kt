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
import androidx.media3.common.util.ListenerSet
import android.os.CancellationSignal.OnCancelListener as CancelListener
import androidx.appcompat.widget.Toolbar.OnMenuItemClickListener as MenuItemClickListener
import androidx.core.view.ContentInfoCompat.Builder as ContentBuilder
import androidx.core.view.OnApplyWindowInsetsListener as InsetsListener
import androidx.core.view.ViewCompat as ViewContent
import androidx.core.view.WindowInsetsCompat as WindowInsetsState
import androidx.core.view.inputmethod.InputContentInfoCompat as InputContent
import androidx.sqlite.db.SupportSQLiteOpenHelper as OpenHelper
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration as OpenHelperConfig
import androidx.sqlite.db.SupportSQLiteOpenHelper.Factory as OpenHelperFactory
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import io.sentry.IScope as Y_2
import io.sentry.PropagationContext as Token
import io.sentry.Scope.IWithPropagationContext as m1_2
import io.sentry.ScopeCallback as r1_2
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import dorvaren.app.R
import dorvaren.app.VideoEditorActivity

/** One class serving many callback interfaces; `kind` picks the behaviour where an interface is served more than once. */
class ActionDispatcher(@JvmField val target: Any?, @JvmField val kind: Int) :
    OpenHelperFactory, CancelListener, ListenerSet.IterationFinishedEvent<Any>,
    r1_2, m1_2,
    InsetsListener, MenuItemClickListener {

    override fun run(scope: Y_2) {
        when (kind) {
            15 -> {
                val current = scope.clone()
                (target as AtomicReference<Any?>).set(current)
            }
            17 -> {
                val p = target as AtomicBoolean
                val record = scope.session
                // This only ever sets true, never back to false.
                record?.started?.let {
                    p.set(true)
                }
            }
        }
    }

    override fun accept(value: Token) {
        val o = Token()
        (target as Y_2).setPropagationContext(o)
    }

    fun commitContentCompat(l: InputContent, flags: Int, args: Bundle?): Boolean {
        // flag bit 1 asks for the content permission before the content is passed on
        var extras = if (Build.VERSION.SDK_INT >= 25 && (flags and 1) != 0) {
            try {
                l.requestPermission()
            } catch (e: Exception) {
                SentryLogcatAdapter.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = l.unwrap() as Parcelable
            // The caller's bundle is copied so that adding the extra never changes it.
            val ar = if (args == null) Bundle() else Bundle(args)
            ar.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
            ar
        } else {
            args
        }

        val p0 = l
        val clip = ClipData(p0.getDescription(), ClipData.Item(p0.getContentUri()))

        val builder = ContentBuilder(clip, 2)
        builder.setLinkUri(p0.getLinkUri())

        builder.setExtras(extras)
        val dest = builder.build()
        // This returns true only when receiveContent returns null.
        return ViewContent.performReceiveContent(target as View, dest) == null
    }

    override fun invoke(value: Any, flags: FlagSet) {
        (value as Player.Listener).onEvents(target as SimpleBasePlayer, Player.Events(flags))
    }

    /**
     * Only the bottom padding is replaced by the bottom inset, and the other sides keep their
     * padding. The insets are returned as received.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsState): WindowInsetsState {
        when (kind) {
            26 -> {
                val p = target as List<View>
                val f = windowInsets.getInsets(7)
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
                val f = windowInsets.getInsets(7)
                val insets = target as NestedScrollView?
                insets?.setPadding(insets.getPaddingLeft(), insets.getPaddingTop(), insets.getPaddingRight(), f.bottom)
                return windowInsets
            }
        }
    }

    override fun onCancel() {
        val p = target as android.os.CancellationSignal
        p.cancel()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        val p0 = item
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
        val c = FrameworkSQLiteOpenHelperFactory().create(
            OpenHelperConfig.builder(p).name(name).callback(callback).noBackupDirectory(true).allowDataLossOnRecovery(true).build())
        return c
    }


}
