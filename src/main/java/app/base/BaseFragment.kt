/*
 * Adapts the Fragment view callbacks to shorter overloads. The framework's versions drop the
 * saved-state Bundle and forward to the abstract and open two-argument ones, so subclasses never
 * see it.
 */
package app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * The editor panels' fragment base: subclasses build their view from the inflater and container
 * alone, and set it up once it is created.
 */
abstract class BaseFragment : Fragment() {
    /**
     * Called with the same inflater and container Android passed to the three-argument version
     * below.
     */
    abstract fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View

    open fun onViewCreated(view: View) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        onCreateView(inflater, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The Fragment's own setup runs before the subclass hook.
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(view)
    }
}
