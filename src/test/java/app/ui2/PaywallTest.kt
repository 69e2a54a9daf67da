/*
 * Tests the paywall flows against the application's own dependency graph. These are the standalone
 * PaywallActivity, the product list that comes from RevenueCat, the error dialog, and the dialog
 * fragment shown to a free user with no videos left. The top-level helpers find the Compose roots
 * in the activity window and in every showing dialog, read their texts and click by exact label.
 * After each click they advance the looper two seconds so state flows and recomposition settle.
 * services must run first because it fills the lateinit fields, and configureRevenueCat publishes
 * a keyed config before calling configure.
 */
package app.ui2

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import dorvaren.app.config.ConfigManager
import dorvaren.app.config.LocalConfig
import dorvaren.app.config.RemoteConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import dorvaren.app.DorvarenApplication
import dorvaren.app.PaywallActivity
import dorvaren.app.config.ConfigRepository
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaywallTest {

    private lateinit var config: ConfigRepository
    private lateinit var revenueCat: RevenueCatManager
    private lateinit var manager: SubscriptionManager

    /** The application's graph; without a RevenueCat key in the config. */
    private fun services() {
        // The services come from the application's generated component, so the test sees the same
        // instances the activities and fragments are injected with.
        val graph = ApplicationProvider.getApplicationContext<DorvarenApplication>().generatedComponent() as AppGraph
        config = graph.configRepositoryProvider.get() as ConfigRepository
        revenueCat = graph.revenueCatManagerProvider.get() as RevenueCatManager
        manager = graph.subscriptionManagerProvider.get() as SubscriptionManager
    }

    /** PaywallActivity, injected from the graph as it starts. */
    private fun paywallActivity(): PaywallActivity =
        Robolectric.buildActivity(PaywallActivity::class.java).setup().get().also { idle() }

    /** Publishes the default config with a RevenueCat key and [offering] as the paywall's, then configures RevenueCat. */
    private fun configureRevenueCat(offering: String) {
        val graph = ApplicationProvider.getApplicationContext<DorvarenApplication>().generatedComponent() as AppGraph
        // Writing the private state flow puts the key and offering in place before configure runs
        // on the next line.
        val field = ConfigManager::class.java.getDeclaredField("_currentConfig").apply { isAccessible = true }
        val defaults = LocalConfig.defaults()
        @Suppress("UNCHECKED_CAST")
        (field.get(graph.configManagerProvider.get()) as MutableStateFlow<RemoteConfig>).value =
            defaults.copy(subscription = defaults.subscription.copy(revenueCatApiKey = "test_key", paywallOffering = offering))
        revenueCat.configure()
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
        // The customer info passed in has an active Pro entitlement, which brings up the success
        // modal with the thank-you text and the tier name.
        manager.onPurchaseSuccess(CustomerInfo(EntitlementInfos(mapOf("Pro" to pro)), setOf("1m_subscription:p4w"), "user"))
        idle()
        assertTrue("\uD83C\uDF89 Thank you for your purchase!" in texts(activity))
        assertTrue("PRO" in texts(activity))

        // Continue clears showSuccessModal and finishes the activity.
        click(activity, "Continue")
        assertFalse(manager.showSuccessModal.value)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withAKeyPaywallActivityListsTheStoresDefaultOfferingSellsNothingAndCloseReturns() {
        services()
        configureRevenueCat("default")
        val activity = paywallActivity()
        // With the default offering, three packages are listed with their prices; buying one only
        // produces the billing error text and leaves the tier FREE.
        assertTrue(texts(activity).containsAll(listOf("Pro Weekly 2.99", "Pro Monthly 7.99", "Pro Yearly 39.99")))

        click(activity, "Pro Monthly 7.99")
        assertTrue("Billing is not available" in texts(activity))
        assertEquals(Plan.FREE, manager.subscriptionState.value.tier)

        // Close reports CANCELLED, just as back does in the first test, and finishes the activity.
        click(activity, "Close")
        assertEquals(PurchaseEvent.CANCELLED, manager.paywallState.value)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRevenueCatErrorReplacesThePaywallWithTheUnavailableDialogUntilTryAgain() {
        services()
        val activity = paywallActivity()
        // Reporting a configuration error straight through the callback makes the unavailable
        // dialog replace the paywall once the looper idles.
        RevenueCatCallback(revenueCat, 0).onError(PurchasesError(PurchasesErrorCode.ConfigurationError, "Invalid configuration", null))
        idle()

        val shown = texts(activity)
        assertTrue("Subscription Unavailable" in shown)
        assertFalse("Paywall" in shown)
        // single fails if the message appears twice or not at all; its tail puts the error code
        // name and the error message on separate lines.
        val message = shown.single { it.startsWith("We're experiencing technical difficulties") }
        assertTrue(message.endsWith("Error Code: ConfigurationError\nInvalid configuration"))

        // Try Again brings the paywall back and removes the error dialog.
        click(activity, "Try Again")
        assertTrue("Paywall" in texts(activity))
        assertFalse("Subscription Unavailable" in texts(activity))
    }

    @Test
    fun aFreeUserOutOfVideosGetsThePaywallDialogWhichSellsNothingUnpaidAndRestoresWithItsMessage() {
        services()
        configureRevenueCat("pro_offer")
        // The offering named in the config holds one monthly package at 4.99, so the paywall lists
        // Pro Monthly 4.99.
        val offering = Offering("pro_offer", listOf(Package(PackageType.MONTHLY, StoreProduct("1m_subscription:p4w", "Pro Monthly", "4.99"))))
        RevenueCatCallback(revenueCat, 1).onReceived(Offerings(offering, mapOf("pro_offer" to offering)))
        // Using exactly the free limit leaves no videos, so checkVideoSelection returns false and
        // opens the paywall dialog fragment.
        manager.secureStorage.setVideosUsed(LocalConfig.defaults().subscription.freeVideoLimit)

        // This host joins the graph, so the fragment can be injected; assertSame then shows it
        // received the graph's own SubscriptionManager.
        val host = Robolectric.buildActivity(PaywallHostActivity::class.java).setup().get()
        assertFalse(runBlocking { manager.checkVideoSelection(host) })
        idle()
        val fragment = host.supportFragmentManager.findFragmentByTag("PaywallDialogFragment") as InjectedDialogFragment
        assertSame(manager, fragment.subscriptionManager)

        // The stand-in store completes no purchase: the tier stays free
        click(host, "Pro Monthly 4.99")
        assertEquals(Plan.FREE, manager.subscriptionState.value.tier)
        assertFalse(manager.showSuccessModal.value)

        // Restore finds no active subscription and reports that in a toast.
        click(host, "Restore")
        assertEquals("No active subscriptions found to restore.", ShadowToast.getTextOfLatestToast())

        // A purchase made paid by the test's own customer info, reported as the listener does
        val pro = EntitlementInfo("Pro", "1m_subscription:p4w", expirationDate = null)
        // The Pro entitlement in this customer info is what turns the report into the success
        // modal inside the dialog.
        PaywallContent(fragment, 0)(CustomerInfo(EntitlementInfos(mapOf("Pro" to pro)), setOf("1m_subscription:p4w"), "user"), StoreTransaction(listOf("1m_subscription:p4w"), 0))
        idle()
        assertTrue("\uD83C\uDF89 Thank you for your purchase!" in texts(host))
        click(host, "Continue")
        assertFalse(manager.showSuccessModal.value)
        // Continue in the dialog also removes the fragment from the host.
        assertNull(host.supportFragmentManager.findFragmentByTag("PaywallDialogFragment"))
    }
}

/** A host activity joined to the graph as Hilt's generated activities are. */
class PaywallHostActivity : AppCompatActivity(), GeneratedComponentManager<Any> {
    /**
     * Supplies this activity's component from the application, so fragments attached to it can be
     * injected.
     */
    private val components = ActivityComponentManager(this)

    override fun generatedComponent(): Any = components.generatedComponent()
}

/**
 * idleFor advances the looper clock two seconds, running tasks delayed up to then as well as
 * queued ones.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

/** The Compose roots of the activity's window and of every dialog on screen. */
private fun roots(activity: Activity): List<ViewRootForTest> {
    val found = mutableListOf<ViewRootForTest>()
    // Depth-first walk that collects every Compose root, wherever it sits in the view tree.
    fun walk(view: View) {
        if (view is ViewRootForTest) found += view
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    // Only dialogs still showing are searched, so a dismissed dialog's texts never reach texts or
    // click.
    ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
    return found
}

/**
 * true asks for the merged tree, so text from child nodes appears on the clickable node that click
 * invokes.
 */
private fun nodes(activity: Activity) = roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

/** The texts of the Compose content on screen (the activity's and its dialogs'). */
internal fun texts(activity: Activity) =
    nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

internal fun click(activity: Activity, label: String) {
    // first throws when no node shows exactly this label; the OnClick action is invoked directly,
    // without touch input.
    val node = nodes(activity).first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
