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
import java.util.Objects
import dorvaren.app.config.ConfigRepository

/**
 * Dialog fragment that resolves its dependencies once, through injectIfNeeded, and shows Compose
 * content in an undimmed, transparent and unanimated window.
 */
class InjectedDialogFragment() : Y1.n_2(), p5.b_2 {

    private var componentContext: n5.i_2? = null
    private val componentLock = Any()

    private var contextFixEnabled = false

    @Volatile
    private var generatedComponentManager: n5.g_2? = null

    private var injected = false
    lateinit var subscriptionManager: SubscriptionManager
    lateinit var preferences: RevenueCatManager
    lateinit var configRepository: ConfigRepository

    override fun A(bundle: Bundle?): LayoutInflater {
        val inflater = super.A(bundle)
        val context = inflater.context
        val contextWrapper = n5.i_2(Objects.requireNonNull(context))
        val lifecycleObserver = l2.a_2(contextWrapper, 5)
        contextWrapper.a = inflater
        M.a(lifecycleObserver)
        // Views inflated by the returned clone see the wrapper context rather than the raw context
        // of the base inflater.
        return inflater.cloneInContext(contextWrapper)
    }

    override fun D() {
        super.D()
        // Configure dialog window
        f0?.window?.apply {
            // No dim behind the dialog
            setDimAmount(0f)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Disable window animations
            setWindowAnimations(0)
            // Transparent background
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
    }
    override fun j(): Context?{
        // Returns null only when the base has no context and the fix flag is off; otherwise inject
        // runs first, so a non-null componentContext is returned.
        if(super.j() == null && !contextFixEnabled){
        return null}
        inject()
        return componentContext
    }

    override fun t(activity: Activity) {
        super.t(activity)
        // On a repeat attach, ContextWrapper layers are peeled until an Activity is reached, and
        // that must be the same Activity as before, or check throws IllegalStateException.
        var contextState:Boolean = componentContext == null
        if(!contextState){
            var baseContext:Context? = componentContext
        while(baseContext is ContextWrapper && baseContext !is Activity){
        baseContext = baseContext.baseContext
        }
        contextState = baseContext === activity
        }
        check(contextState){
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        }
        // Both attach paths call inject and then injectIfNeeded; each one guards itself, so the
        // second call does nothing.
        inject()
        injectIfNeeded()
    }
    fun inject(){
        // componentContext doubles as the done flag, so this block runs once; requireNonNull
        // throws if there is no context yet.
        if(componentContext == null){
        val context = super.j()
        val contextWrapper = n5.i_2(Objects.requireNonNull(context))
        val lifecycleObserver = l2.a_2(contextWrapper, 5)
        contextWrapper.a = null
        M.a(lifecycleObserver)
        componentContext = contextWrapper
        s6.d_2.A(super.j(), k5.a_2::class.java) as k5.a_2 as AppComponent2
        // Read the bound @DisableFragmentGetContextFix flag; true when none is bound
        val flags = C4.P0_2.j
        if (flags.h > 1) {
            throw IllegalStateException("Cannot bind the flag @DisableFragmentGetContextFix more than once.")
        }
        contextFixEnabled = if (!flags.isEmpty()) (flags.i_4() as C4.a_2).next() as Boolean else true
        }
    }

    override fun u(context: Context) {
        super.u(context)
        inject()
        injectIfNeeded()
    }

    fun injectIfNeeded() {
        if (!injected) {
        // Ensure this happens only once
        injected = true
        // injected is already true here, so a failing cast is not retried on the next attach.
        val component = (b() as ProviderMarker as ScopeComponent).appComponent
            subscriptionManager = component.providerH.get() as SubscriptionManager
            preferences = component.providerF.get() as RevenueCatManager
            configRepository = component.lazyHolder.get() as ConfigRepository
        }
    }

    override fun b(): Any? {
        // Double-checked locking: the @Volatile field publishes the instance built under
        // componentLock, so at most one manager is created.
        if (this.generatedComponentManager == null) {
        synchronized(this.componentLock){
        if(this.generatedComponentManager == null){
        this.generatedComponentManager = n5.g_2(this)
        }
        }
        }
        return this.generatedComponentManager!!.b()
    }

    override fun w(
        inflater: LayoutInflater,
        group: ViewGroup?
    ): View {
        // Host the Compose content
        return H0.l0_2(J()).apply{
            setContent(d0.b_2(1085125336, PaywallContent(this@InjectedDialogFragment, 2), true))
        }
    }
}
