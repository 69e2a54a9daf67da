package app.ui

import android.view.View
import android.view.ViewGroup

/** Yields the view itself, then its direct children when it is a view group. */
@Suppress("UNCHECKED_CAST")
fun walkViewTree(view: View): Sequence<View> = sequence {
    yield(view)
    if (view is ViewGroup) {
        // Only direct children are visited; grandchildren are not walked.
        yieldAll(ViewIterator(view, 0) as Iterator<View>)
    }
}
