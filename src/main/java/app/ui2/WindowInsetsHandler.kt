package app.ui2

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.util.PriorityMapping
import easing.FractionTransform
import interpolation.FloatTransform
import layouts.ParentLayoutParams
import store.QueryFunction

/**
 * One listener class whose behaviour depends on kind. It also serves as a query function and as
 * float and fraction transforms.
 */
class WindowInsetsHandler(private val kind: Int) : OnApplyWindowInsetsListener, QueryFunction, FloatTransform, FractionTransform {

    /**
     * Kind 0 and unknown kinds pad by the system bars. 1 sets the top margin to the status bar. 2
     * sets top padding to the status bar plus 6. 3 sets the bottom margin. Insets are always
     * returned unconsumed.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        when (kind) {
            0 -> {
                val d = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(d.left, d.top, d.right, d.bottom)
                return windowInsets
            }
            1 -> {
                val f = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
                // Throws if the parent does not supply margin layout params.
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                // Params are reassigned only when the margin changes, because assigning them
                // requests a new layout on every insets pass.
                if (layoutParams.topMargin != f.top) {
                    layoutParams.topMargin = f.top
                    view.layoutParams = layoutParams
                }
                return windowInsets
            }
            2 -> {
                val topInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                // Example: a 24px status bar gives 30px top padding; the other three sides keep
                // their current padding.
                view.setPadding(view.paddingLeft, topInset + 6, view.paddingRight, view.paddingBottom)
                return windowInsets
            }
            3 -> {
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Views whose params are not ParentLayoutParams are left untouched.
                val params = view.layoutParams as? ParentLayoutParams
                if (params != null) {
                    if (params.bottomMargin != insets.bottom) {
                        params.bottomMargin = insets.bottom
                        view.layoutParams = params
                    }
                }
                return windowInsets
            }
        }
        val d = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(d.left, d.top, d.right, d.bottom)
        return windowInsets
    }

    /**
     * Identity: the input is returned unchanged.
     */
    override fun transform(f: Float): Float {
        return f
    }

    /**
     * Kind 5 takes an SQLiteDatabase and returns the transport contexts. Any other kind takes a
     * Cursor and returns whether it has any rows.
     */
    override fun apply(value: Any?): Any? {
        when (kind) {
            5 -> {
                value as SQLiteDatabase
                // The join with events keeps only contexts that have at least one event; distinct
                // drops the repeats the join produces.
                val cursor = value.rawQuery(
                    "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                    arrayOfNulls<String>(0)
                )
                val arrayList = ArrayList<Any>()
                try {
                    while (cursor.moveToNext()) {
                        val builder = TransportContext.builder()
                        builder.setBackendName(cursor.getString(1))
                        val d = cursor.getInt(2)
                        builder.setPriority(PriorityMapping.valueOf(d))
                        val string = cursor.getString(3)
                        // Extras are stored as Base64 text; a null column gives null extras.
                        builder.setExtras(if (string == null) null else Base64.decode(string, 0))
                        arrayList.add(builder.build())
                    }
                    return arrayList
                } finally {
                    // The cursor is closed even if building a context throws.
                    cursor.close()
                }
            }
            else -> {
                val f = value as Cursor
                return f.count > 0
            }
        }
    }
}
