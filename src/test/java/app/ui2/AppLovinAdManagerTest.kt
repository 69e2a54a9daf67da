/*
 * Drives AppLovinAdManager against a real config and subscription stack built by hand. The
 * adManager helper publishes a config with ads on, projectTap as an interstitial trigger,
 * afterTranscription as a rewarded one, and a chosen cooldown and session cap. It then initializes
 * the manager and drains the main looper so the SDK callbacks have run. The show extension records
 * every callback as a label in events, so each test asserts the exact sequence. The tests cover
 * showing and reloading, the cooldown, unknown and disabled triggers, the session cap, and
 * subscribers getting no ads.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.headers.HeaderInterceptor
import app.headers.RequestHeaders
import dorvaren.app.config.AdTriggerConfig
import dorvaren.app.config.ConfigManager
import dorvaren.app.config.ConfigRepository
import dorvaren.app.config.DeviceInfoProvider
import dorvaren.app.config.LocalConfig
import dorvaren.app.config.RemoteConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLovinAdManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * lateinit because the RequestHeaders lambda reads it only when called, which lets the header
     * chain be built before the SubscriptionManager that depends on it; each adManager call
     * reassigns it.
     */
    private lateinit var subscriptions: SubscriptionManager
    private val events = mutableListOf<String>()

    /** Builds the ad manager as the app's graph does (AppServiceFactory ids 0-8 and 12), with ads on. */
    @Suppress("UNCHECKED_CAST")
    private fun adManager(cooldownSeconds: Int = 60, maxAds: Int = 3): AppLovinAdManager {
        val configManager = ConfigManager(context, DeviceInfoProvider(context), HeaderInterceptor(RequestHeaders(context) { subscriptions }))
        val config = ConfigRepository(configManager)
        subscriptions = SubscriptionManager(context, config, ExportLimitResolver(config), RevenueCatManager(context, config), SecureSubscriptionStorage(context))
        val defaults = LocalConfig.defaults()
        // Only these two triggers change; every other trigger keeps its default config.
        val triggers = defaults.appLovin.adTriggers.copy(
            projectTap = AdTriggerConfig(true, false, false, "interstitial"),
            afterTranscription = AdTriggerConfig(true, false, false, "rewarded"),
            interstitialCooldownSeconds = cooldownSeconds, maxAdsPerSession = maxAds)
        // Writes the private backing state flow through reflection, so the manager sees this
        // config without any fetch.
        val field = ConfigManager::class.java.getDeclaredField("_currentConfig").apply { isAccessible = true }
        (field.get(configManager) as MutableStateFlow<RemoteConfig>).value = defaults.copy(appLovin = defaults.appLovin.copy(
            isEnabled = true, interstitialAdUnitId = "inter", rewardedAdUnitId = "reward", adTriggers = triggers))
        // The application started the ad SDK; its callback runs on the main looper
        shadowOf(Looper.getMainLooper()).idle()
        // initialize starts ad loading; idling again lets the load callbacks land, so isAdReady is
        // already true when a test begins.
        return AppLovinAdManager(context, config, subscriptions).apply { initialize(); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun AppLovinAdManager.show(trigger: String) {
        // Each callback (shown, unavailable, closed) appends its label, and the idle afterwards
        // lets a close report arrive in the same call.
        showAd(activity, trigger, { events += "shown" }, { events += "unavailable" }, { events += "closed" })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadedInterstitialIsShownClosedAndReloaded() {
        val ads = adManager()
        assertTrue(ads.isAdReady())
        assertFalse(ads.isLoadingAd.value)

        ads.show("projectTap")
        assertEquals(listOf("shown", "closed"), events)
        assertEquals(1, ads.adsShownThisSession)
        // The closed ad is replaced by a new one for the next trigger
        assertTrue(ads.interstitialReady)

        // Within the cooldown the next request is refused
        ads.show("projectTap")
        assertEquals(listOf("shown", "closed", "unavailable"), events)
    }

    @Test
    fun refusesDisabledUnknownCappedAndSubscriberRequests() {
        // A cooldown of 0 removes the time gate, so only the one-ad cap can refuse the later
        // requests.
        val ads = adManager(cooldownSeconds = 0, maxAds = 1)
        ads.show("freeExport")
        ads.show("somethingElse")
        assertEquals(listOf("unavailable", "unavailable"), events)

        // The rewarded trigger counts toward the cap like the interstitial one
        ads.show("afterTranscription")
        assertEquals(listOf("unavailable", "unavailable", "shown", "closed"), events)
        // The cap of one was used by the rewarded ad, so this interstitial is refused even though
        // there is no cooldown.
        ads.show("projectTap")
        assertEquals("unavailable", events.last())

        // A new manager has shown no ads, so shouldShowAd here depends only on the subscription.
        val fresh = adManager(cooldownSeconds = 0)
        assertTrue(fresh.shouldShowAd("projectTap", fresh.configRepository.currentConfig.value.appLovin))
        // subscriptions now refers to the SubscriptionManager built for fresh, so saving PRO and
        // refreshing changes this manager's answer.
        runBlocking { SubscriptionTierSaver(subscriptions, Plan.PRO).save() }
        subscriptions.refreshSubscriptionStatus()
        assertFalse(fresh.shouldShowAd("projectTap", fresh.configRepository.currentConfig.value.appLovin))
    }
}
