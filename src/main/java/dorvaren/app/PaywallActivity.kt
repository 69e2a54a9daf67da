/*
 * Shows the paywall screen as Compose content that paywallContent builds from this activity, whose
 * subscription, RevenueCat and config dependencies are injected before onCreate continues.
 */
package dorvaren.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.ui2.paywallContent
import app.ui2.RevenueCatManager
import app.ui2.SubscriptionManager
import app.ui2.PaywallActivityInjector
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import dorvaren.app.config.ConfigRepository

@AndroidEntryPoint
class PaywallActivity : ComponentActivity() {

    @Inject lateinit var subscriptionManager: SubscriptionManager
    @Inject lateinit var revenueCatManager: RevenueCatManager
    @Inject lateinit var configRepository: ConfigRepository

    init {
        // Builds a fresh component manager here instead of keeping one, and injects when the
        // context becomes available at the start of super.onCreate.
        addOnContextAvailableListener { (ActivityComponentManager(this).generatedComponent() as PaywallActivityInjector).injectPaywallActivity(this) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = paywallContent(this))
    }
}
