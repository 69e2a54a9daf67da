/*
 * Observes a lifecycle and does one of two jobs picked by kind. Kind 0 removes a menu provider
 * from a MenuHostHelper when the owner is destroyed. Any other kind hands the activity's platform
 * back-invoked dispatcher to an OnBackPressedDispatcher on create. The target and argument are
 * cast per kind, so callers must pass matching types.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.core.view.MenuHostHelper
import androidx.core.view.MenuProvider

class LifecycleCallback : LifecycleEventObserver {
    private val kind: Int
    private val target: Any?
    private val argument: Any?

    constructor(kind: Int, target: Any?, argument: Any?) {
        this.kind = kind
        this.target = target
        this.argument = argument
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> {
                val menuHost = target as MenuHostHelper
                // Other events are ignored, so the provider stays registered until destroy.
                if (event == Lifecycle.Event.ON_DESTROY) {
                    menuHost.removeMenuProvider(argument as MenuProvider)
                }
            }
            else -> {
                val dispatcher = target as OnBackPressedDispatcher
                val activity = argument as ComponentActivity
                if (event == Lifecycle.Event.ON_CREATE) {
                    // Attach the activity's platform back dispatcher once it is created
                    val backInvoker = activity.getOnBackInvokedDispatcher()
                    dispatcher.setOnBackInvokedDispatcher(backInvoker)
                }
            }
        }
    }
}
