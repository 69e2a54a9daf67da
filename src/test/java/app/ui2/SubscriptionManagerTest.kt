/*
 * Tests SubscriptionManager with its collaborators wired by hand and its state kept in
 * SecureSubscriptionStorage. The tests cover a purchase that switches the tier and starts a new
 * cycle, tamper detection on the stored video count, each plan's limit in checkVideoSelection, and
 * the debug reset. Most tests call refreshSubscriptionStatus after writing storage so
 * subscriptionState reflects the change. checkVideoSelection reads storage itself, so it gives its
 * answer without that call.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.headers.HeaderInterceptor
import app.headers.RequestHeaders
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import dorvaren.app.config.ConfigManager
import dorvaren.app.config.ConfigRepository
import dorvaren.app.config.DeviceInfoProvider
import dorvaren.app.config.LocalConfig
import dorvaren.app.config.RemoteConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SubscriptionManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val limits = LocalConfig.defaults().subscription
    private lateinit var configManager: ConfigManager
    private lateinit var revenueCat: RevenueCatManager

    /** Builds the services as the app's graph does (AppServiceFactory ids 0-8). */
    private fun subscriptionManager(): SubscriptionManager {
        // Declared before configManager so the header lambda can capture it; reading a lateinit
        // before the assignment below would throw.
        lateinit var manager: SubscriptionManager
        configManager = ConfigManager(context, DeviceInfoProvider(context), HeaderInterceptor(RequestHeaders(context) { manager }))
        val config = ConfigRepository(configManager)
        revenueCat = RevenueCatManager(context, config)
        manager = SubscriptionManager(context, config, ExportLimitResolver(config), revenueCat, SecureSubscriptionStorage(context))
        return manager
    }

    /** Publishes a config as a fetch from the server would, here with a RevenueCat key. */
    @Suppress("UNCHECKED_CAST")
    private fun publishConfigWithRevenueCatKey() {
        // Reflection on the private backing flow; the cast assumes it holds a MutableStateFlow of
        // RemoteConfig.
        val field = ConfigManager::class.java.getDeclaredField("_currentConfig").apply { isAccessible = true }
        val defaults = LocalConfig.defaults()
        (field.get(configManager) as MutableStateFlow<RemoteConfig>).value =
            defaults.copy(subscription = defaults.subscription.copy(revenueCatApiKey = "test_key"))
    }

    /**
     * Polls every 20 ms for up to five seconds and fails with "timed out"; used where the state
     * after a purchase settles asynchronously.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun purchaseMovesTheCustomerToTheDetectedTierAndStartsANewCycle() {
        val manager = subscriptionManager()
        publishConfigWithRevenueCatKey()
        revenueCat.configure()
        // Two videos used leaves freeVideoLimit minus two, and the customer info from the store
        // has no entitlement, so the tier stays FREE.
        manager.secureStorage.setVideosUsed(2)
        manager.refreshSubscriptionStatus()
        // The store's own customer info is unpaid
        assertEquals(Plan.FREE, manager.subscriptionState.value.tier)
        assertEquals(limits.freeVideoLimit - 2, manager.subscriptionState.value.remainingVideos)

        val pro = EntitlementInfo("Pro", "1m_subscription:p4w", expirationDate = null)
        manager.onPurchaseSuccess(CustomerInfo(EntitlementInfos(mapOf("Pro" to pro)), setOf("1m_subscription:p4w"), "user"))

        // The event, the modal flag and the success tier are already set when onPurchaseSuccess
        // returns; the stored tier and the cycle reset are waited for below.
        assertEquals(PurchaseEvent.SUCCESSFUL_PURCHASE, manager.paywallState.value)
        assertTrue(manager.showSuccessModal.value)
        assertEquals(Plan.PRO, manager.successTier.value)
        waitFor {
            // Both the encrypted tier string in preferences and the state (PRO with a zeroed
            // count) must show the change.
            manager.secureStorage.prefs.getString("encrypted_subscription_tier", null) == "PRO" &&
                manager.subscriptionState.value.let { it.tier == Plan.PRO && it.videosUsedThisCycle == 0 }
        }
        // With the count back at zero, remaining equals the full proVideoLimit.
        assertEquals(limits.proVideoLimit, manager.subscriptionState.value.remainingVideos)
    }

    @Test
    fun storedCountIsCheckedAndAnEditedCountDropsThePaidTier() {
        val manager = subscriptionManager()
        // PRO with five videos used gives proVideoLimit minus five, and the stored data passes its
        // security check.
        runBlocking { SubscriptionTierSaver(manager, Plan.PRO).save() }
        manager.secureStorage.setVideosUsed(5)
        manager.refreshSubscriptionStatus()
        assertEquals(Plan.PRO, manager.subscriptionState.value.tier)
        assertEquals(limits.proVideoLimit - 5, manager.subscriptionState.value.remainingVideos)
        assertTrue(manager.secureStorage.checkSecurity().isSecure)

        // Writes a raw value behind the storage's back, so the count no longer matches what
        // checkSecurity verifies and the check reports insecure.
        manager.secureStorage.prefs.edit().putInt("encrypted_video_count", 1).commit()
        assertFalse(manager.secureStorage.checkSecurity().isSecure)
        // On refresh the failed check drops the tier to FREE and removes the stored tier, after
        // which the data counts as intact again.
        manager.refreshSubscriptionStatus()

        assertEquals(Plan.FREE, manager.subscriptionState.value.tier)
        assertNull(manager.secureStorage.prefs.getString("encrypted_subscription_tier", null))
        assertTrue(manager.secureStorage.isDataIntact())
    }

    @Test
    fun eachPlanHasItsLimitAndAnExhaustedPlanBlocksTheNextVideo() {
        val manager = subscriptionManager()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Exactly the free limit used makes canCreateVideo false.
        manager.secureStorage.setVideosUsed(limits.freeVideoLimit)
        manager.refreshSubscriptionStatus()
        assertFalse(manager.subscriptionState.value.canCreateVideo)
        // A free user who is out of videos is sent to the paywall
        assertFalse(runBlocking { manager.checkVideoSelection(activity) })
        // _autoContinueAfterPurchase is set when a free user is sent to the paywall, and the limit
        // modal stays hidden.
        assertTrue(manager._autoContinueAfterPurchase)
        assertFalse(manager.showLimitModal.value)
        // Without a RevenueCat key the paywall can't open: the unavailable dialog shows instead
        assertEquals("Subscription Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // The tier string is written straight to storage without a refresh; checkVideoSelection
        // still sees PRO, shows the limit modal, sets limitTier and leaves zero remaining in the
        // state.
        manager.secureStorage.setString("encrypted_subscription_tier", "PRO")
        manager.secureStorage.setVideosUsed(limits.proVideoLimit)
        assertFalse(runBlocking { manager.checkVideoSelection(activity) })
        assertTrue(manager.showLimitModal.value)
        assertEquals(Plan.PRO, manager.limitTier.value)
        assertEquals(0, manager.subscriptionState.value.remainingVideos)

        // UNLIMITED passes even with proVideoLimit videos already counted.
        manager.secureStorage.setString("encrypted_subscription_tier", "UNLIMITED")
        assertTrue(runBlocking { manager.checkVideoSelection(activity) })
    }

    @Test
    fun debugResetClearsTheStoredTierAndCount() {
        val manager = subscriptionManager()
        runBlocking { SubscriptionTierSaver(manager, Plan.PRO).save() }
        manager.secureStorage.setVideosUsed(4)
        manager.refreshSubscriptionStatus()
        assertEquals(Plan.PRO, manager.subscriptionState.value.tier)

        // resetSubscriptionData suspends, so it runs in runBlocking; afterwards the state is a
        // fresh FREE cycle with the full free limit and no stored tier.
        runBlocking { manager.resetSubscriptionData() }
        val status = manager.subscriptionState.value
        assertEquals(Plan.FREE, status.tier)
        assertEquals(0, status.videosUsedThisCycle)
        assertEquals(limits.freeVideoLimit, status.remainingVideos)
        assertNull(manager.secureStorage.prefs.getString("encrypted_subscription_tier", null))
    }
}
