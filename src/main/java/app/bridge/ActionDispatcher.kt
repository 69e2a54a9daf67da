/*
 * Adapts one object to several callback interfaces: Sentry scope callbacks, window-inset
 * listeners, a menu click listener, a cancel listener, a player event dispatch and a SQLite helper
 * factory, plus an input-content commit helper. Each method casts the shared target to the type it
 * needs, so a mismatched target fails with a ClassCastException only when that callback runs. Only
 * run and onApplyWindowInsets read kind.
 */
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
import android.os.CancellationSignal.OnCancelListener
import androidx.appcompat.widget.Toolbar.OnMenuItemClickListener
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import io.sentry.IScope
import io.sentry.PropagationContext
import io.sentry.Scope.IWithPropagationContext
import io.sentry.ScopeCallback
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import dorvaren.app.R
import dorvaren.app.VideoEditorActivity

/** One class serving many callback interfaces; `kind` picks the behaviour where an interface is served more than once. */
class ActionDispatcher(@JvmField val target: Any?, @JvmField val kind: Int) :
    SupportSQLiteOpenHelper.Factory, OnCancelListener, ListenerSet.IterationFinishedEvent<Any>,
    ScopeCallback, IWithPropagationContext,
    OnApplyWindowInsetsListener, OnMenuItemClickListener {

    /**
     * Kinds other than 15 and 17 leave the scope and target untouched.
     */
    override fun run(scope: IScope) {
        when (kind) {
            15 -> {
                // Stores the clone, not the scope passed in.
                val current = scope.clone()
                (target as AtomicReference<Any?>).set(current)
            }
            17 -> {
                val sessionStarted = target as AtomicBoolean
                val session = scope.session
                // The flag is only ever raised here: with no session or no start time it keeps its
                // previous value.
                session?.started?.let {
                    sessionStarted.set(true)
                }
            }
        }
    }

    override fun accept(value: PropagationContext) {
        // The incoming value is ignored; the target scope always receives a fresh
        // PropagationContext in place of its current one.
        val context = PropagationContext()
        (target as IScope).setPropagationContext(context)
    }

    fun commitContentCompat(inputContentInfo: InputContentInfoCompat, flags: Int, args: Bundle?): Boolean {
        // flag bit 1 asks for the content permission before the content is passed on
        var extras = if (Build.VERSION.SDK_INT >= 25 && (flags and 1) != 0) {
            // If the permission request throws, nothing is committed and false is returned.
            try {
                inputContentInfo.requestPermission()
            } catch (e: Exception) {
                SentryLogcatAdapter.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = inputContentInfo.unwrap() as Parcelable
            // Copies args so the caller's bundle is left unchanged; a null args becomes an empty
            // bundle.
            val copy = if (args == null) Bundle() else Bundle(args)
            copy.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
            copy
        } else {
            // Without a permission request, args is passed on as is, possibly null.
            args
        }

        val clip = ClipData(inputContentInfo.getDescription(), ClipData.Item(inputContentInfo.getContentUri()))

        val builder = ContentInfoCompat.Builder(clip, 2)
        builder.setLinkUri(inputContentInfo.getLinkUri())

        builder.setExtras(extras)
        val dest = builder.build()
        // performReceiveContent returns whatever part of the content was not consumed, so true
        // means the view took all of it.
        return ViewCompat.performReceiveContent(target as View, dest) == null
    }

    /**
     * Wraps the raw flag set in Player.Events and reports it with the target as the player.
     */
    override fun invoke(value: Any, flags: FlagSet) {
        (value as Player.Listener).onEvents(target as SimpleBasePlayer, Player.Events(flags))
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        when (kind) {
            26 -> {
                val views = target as List<View>
                val systemBars = windowInsets.getInsets(7)
                for (bottomTarget in views) {
                    // Only the bottom padding changes, and it is replaced, not added to: a bottom
                    // inset of 48 gives paddingBottom 48 whatever it was before, so repeated inset
                    // passes do not stack.
                    bottomTarget.setPadding(
                        bottomTarget.getPaddingLeft(),
                        bottomTarget.getPaddingTop(),
                        bottomTarget.getPaddingRight(),
                        systemBars.bottom,
                    )
                }
                // The insets are returned as received, so they still reach other handlers.
                return windowInsets
            }
            else -> {
                val systemBars = windowInsets.getInsets(7)
                // With a null target this branch only returns the insets.
                val scrollView = target as NestedScrollView?
                scrollView?.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), systemBars.bottom)
                return windowInsets
            }
        }
    }

    override fun onCancel() {
        val signal = target as android.os.CancellationSignal
        signal.cancel()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        val activity = target as VideoEditorActivity
        // The !! throws on a null item; any item other than exportSave is reported as unhandled.
        if (item!!.getItemId() == R.id.exportSave) { activity.saveExport(); return true }
        return false
    }

    override fun create(config: Configuration): SupportSQLiteOpenHelper {
        val context = target as Context
        val callback = config.callback
        val name = config.name
        // Only the name and callback are taken from config; the helper is rebuilt to use the
        // no-backup directory and to allow data loss on recovery.
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        val helper = FrameworkSQLiteOpenHelperFactory().create(
            Configuration.builder(context).name(name).callback(callback).noBackupDirectory(true).allowDataLossOnRecovery(true).build())
        return helper
    }


}
