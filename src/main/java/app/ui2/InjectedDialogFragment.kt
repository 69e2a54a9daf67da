/*
 * A dialog fragment that shows Compose paywall content in a transparent window with no dim and no
 * animations, and gets its three managers from a Hilt fragment component. Setup runs from
 * attachment: either onAttach overload calls inject() to wrap the base context once with
 * FragmentComponentManager, then injectIfNeeded() resolves the component through
 * generatedComponent() and fills the lateinit fields a single time. getContext() and
 * onGetLayoutInflater both return the component-wrapped context, so views created later see the
 * wrapper. The lateinit fields are only safe to read after onAttach.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import java.util.Objects
import dorvaren.app.config.ConfigRepository

class InjectedDialogFragment() : DialogFragment(), GeneratedComponentManager<Any> {

    /**
     * Set only by inject(), once. On a later attach, onAttach unwraps it to its Activity and
     * checks that this is the Activity now being attached.
     */
    private var componentContext: ContextWrapper? = null
    /**
     * Taken only while generatedComponentManager is still null, so creating it is serialised.
     */
    private val componentLock = Any()

    /**
     * Filled in by inject(). While false, a detached fragment (super.getContext() null) gets null
     * from getContext() rather than the stale wrapper.
     */
    private var contextFixEnabled = false

    /**
     * Volatile so a manager created under the lock in generatedComponent() is seen by threads that
     * read it without locking.
     */
    @Volatile
    private var generatedComponentManager: FragmentComponentManager? = null

    /**
     * Both onAttach overloads call injectIfNeeded(), and this flag makes the second call do
     * nothing.
     */
    private var injected = false
    lateinit var subscriptionManager: SubscriptionManager
    lateinit var revenueCatManager: RevenueCatManager
    lateinit var configRepository: ConfigRepository

    override fun onGetLayoutInflater(bundle: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(bundle)
        // Throws NullPointerException if the inflater carries no context, before any wrapper is
        // built.
        Objects.requireNonNull(inflater.context)
        // The wrapper registers its own lifecycle observer, which drops the fragment on destroy.
        val contextWrapper = FragmentComponentManager.createContextWrapper(inflater, this)
        return inflater.cloneInContext(contextWrapper)
    }

    override fun onStart() {
        super.onStart()
        // Configure dialog window
        dialog?.window?.apply {
            // No dim behind the dialog
            setDimAmount(0f)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Disable window animations
            setWindowAnimations(0)
            // Transparent background
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
    }

    override fun getContext(): Context? {
        // Detached with the flag false means null. The flag can only be true after inject() has
        // run, so a detached call that gets past here returns the existing wrapper without
        // rebuilding it.
        if (super.getContext() == null && !contextFixEnabled) {
            return null
        }
        inject()
        return componentContext
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // On first attach componentContext is null and the check passes. On a reattach, the
        // wrapper chain is unwrapped until an Activity or a non-wrapper is reached, and that
        // context must be the same instance as the new activity.
        var contextState: Boolean = componentContext == null
        if (!contextState) {
            var baseContext: Context? = componentContext
            while (baseContext is ContextWrapper && baseContext !is Activity) {
                baseContext = baseContext.baseContext
            }
            contextState = baseContext === activity
        }
        check(contextState) {
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        }
        // inject() builds the context wrapper first, and then injectIfNeeded() pulls the managers
        // from the component.
        inject()
        injectIfNeeded()
    }

    fun inject() {
        if (componentContext == null) {
            val context = super.getContext()
            // Throws if called while the fragment has no base context.
            componentContext = FragmentComponentManager.createContextWrapper(Objects.requireNonNull(context)!!, this)
            // Read the bound @DisableFragmentGetContextFix flag; true when none is bound
            contextFixEnabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        inject()
        injectIfNeeded()
    }

    fun injectIfNeeded() {
        if (!injected) {
            // Ensure this happens only once
            injected = true
            // The cast chain fixes which component type generatedComponent() must return. A
            // different type fails here with ClassCastException.
            val component = (generatedComponent() as ProviderMarker as ScopeComponent).`this$0`
            subscriptionManager = component.subscriptionManagerProvider.get() as SubscriptionManager
            revenueCatManager = component.revenueCatManagerProvider.get() as RevenueCatManager
            configRepository = component.configRepositoryProvider.get() as ConfigRepository
        }
    }

    override fun generatedComponent(): Any {
        // Double-checked creation: the unlocked test skips the lock after the first call, and the
        // locked test stops two racing threads from both creating a manager.
        if (this.generatedComponentManager == null) {
            synchronized(this.componentLock) {
                if (this.generatedComponentManager == null) {
                    this.generatedComponentManager = FragmentComponentManager(this)
                }
            }
        }
        return this.generatedComponentManager!!.generatedComponent()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Host the Compose content
        return ComposeView(requireContext()).apply {
            setContent { PaywallContent(this@InjectedDialogFragment, 2)(currentComposer, 0) }
        }
    }
}
