package app.ui2

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import app.headers.HeaderInterceptor
import app.headers.RequestHeaders
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import dorvaren.app.PaywallActivity
import dorvaren.app.config.ConfigManager
import dorvaren.app.config.ConfigRepository
import dorvaren.app.config.DeviceInfoProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PaywallTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var config: ConfigRepository
    private lateinit var revenueCat: RevenueCatManager
    private lateinit var manager: SubscriptionManager

    /** The services as the app's graph builds them, without a RevenueCat key. */
    private fun services() {
        val configManager = ConfigManager(context, DeviceInfoProvider(context), HeaderInterceptor(RequestHeaders(context) { manager }))
        config = ConfigRepository(configManager)
        revenueCat = RevenueCatManager(context, config)
        manager = SubscriptionManager(context, config, ExportLimitResolver(config), revenueCat, SecureSubscriptionStorage(context))
    }

    private fun paywallActivity(): PaywallActivity {
        val controller = Robolectric.buildActivity(PaywallActivity::class.java)
        controller.get().apply {
            subscriptionManager = manager
            revenueCatManager = revenueCat
            configRepository = config
        }
        return controller.setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** The Compose roots of the activity's window and of every dialog on screen. */
    private fun roots(activity: PaywallActivity): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
        return found
    }

    private fun nodes(activity: PaywallActivity) = roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun texts(activity: PaywallActivity) =
        nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun click(activity: PaywallActivity, label: String) {
        val node = nodes(activity).first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun paywallActivityShowsThePaywallAndAPaidPurchaseEndsInTheSuccessModal() {
        services()
        val activity = paywallActivity()
        assertTrue("Paywall" in texts(activity))

        // Back on the paywall reports the cancellation
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(PurchaseEvent.CANCELLED, manager.paywallState.value)

        // The store answers unpaid; the test's own customer info is the paid one
        val pro = EntitlementInfo("Pro", "1m_subscription:p4w", expirationDate = null)
        manager.onPurchaseSuccess(CustomerInfo(EntitlementInfos(mapOf("Pro" to pro)), setOf("1m_subscription:p4w"), "user"))
        idle()
        assertTrue("\uD83C\uDF89 Thank you for your purchase!" in texts(activity))
        assertTrue("PRO" in texts(activity))

        click(activity, "Continue")
        assertFalse(manager.showSuccessModal.value)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRevenueCatErrorReplacesThePaywallWithTheUnavailableDialogUntilTryAgain() {
        services()
        val activity = paywallActivity()
        RevenueCatCallback(revenueCat, 0).onError(PurchasesError(PurchasesErrorCode.ConfigurationError, "Invalid configuration", null))
        idle()

        val shown = texts(activity)
        assertTrue("Subscription Unavailable" in shown)
        assertFalse("Paywall" in shown)
        val message = shown.single { it.startsWith("We're experiencing technical difficulties") }
        assertTrue(message.endsWith("Error Code: ConfigurationError\nInvalid configuration"))

        click(activity, "Try Again")
        assertTrue("Paywall" in texts(activity))
        assertFalse("Subscription Unavailable" in texts(activity))
    }
}
