/*
 * Keeps the app's configuration in a StateFlow that starts from LocalConfig defaults and is
 * replaced either by a fresh DataStore cache or by a server response. fetchAndUpdateConfig drives
 * the startup path: it waits up to 5 seconds for fetchRemoteConfigInternal, which fills any
 * section the server omits from the defaults, runs the result through mergeRemoteConfigs and
 * normalizeAdTriggerConfig, publishes it and writes part of it to DataStore with a timestamp. On a
 * timeout the same fetch keeps running in a background IO scope, and on a timeout or a failure
 * loadConfigFromStorage applies the cached values if they are under 24 hours old. The shared state
 * is three flows: isLoading brackets each fetchAndUpdateConfig call, isInitialized turns true when
 * one returns normally, and currentConfig holds the config itself. Only api, transcription and
 * feature values are read back from the cache, laid over the local defaults.
 */
@file:JvmName("ConfigManagerStore")

package dorvaren.app.config

import kotlinx.coroutines.Dispatchers

import android.content.Context
import android.util.Log

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import io.sentry.android.core.SentryLogcatAdapter

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import app.headers.HeaderInterceptor

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// Extension to get the DataStore instance
private val Context.configDataStore: DataStore<Preferences> by preferencesDataStore(name = "config")

/**
 * Manages configuration loading, caching, and updates
 *
 * Features:
 * - Single source of truth for app configuration
 * - Local cache with remote updates
 * - DataStore persistence
 * - Background config updates
 */
class ConfigManager(
    private val context: Context,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val headersInterceptor: HeaderInterceptor
) {
    // Keys and the two merge helpers live here; normalizeAdTriggerConfig and mergeRemoteConfigs
    // read no instance state, so they can be called and tested without a Context or a network
    // client.
    companion object {
        /**
         * Log tag for every Log and SentryLogcatAdapter call in this class.
         */
        private const val TAG = "ConfigManager"

        // Preference keys
        private val CONFIG_TIMESTAMP = longPreferencesKey("config_timestamp")

        // API Config keys
        private val CONFIG_API_BASE_URL = stringPreferencesKey("config_api_base_url")
        /**
         * DataStore keys are typed, so a key must be read with the same type it was written with;
         * saveConfigToStorage and loadConfigFromStorage both go through these shared constants,
         * which keeps the two sides in step.
         */
        private val CONFIG_API_TIMEOUT = intPreferencesKey("config_api_timeout")
        private val CONFIG_API_RETRY_ATTEMPTS = intPreferencesKey("config_api_retry_attempts")

        // Transcription Config keys
        private val CONFIG_TRANSCRIPTION_ENDPOINT = stringPreferencesKey("config_transcription_endpoint")
        private val CONFIG_TRANSCRIPTION_DEFAULT_LANGUAGE = stringPreferencesKey("config_transcription_default_language")
        private val CONFIG_TRANSCRIPTION_MAX_WORDS = intPreferencesKey("config_transcription_max_words")
        /**
         * saveConfigToStorage writes an empty string under this key when the config value is null,
         * because a preference value cannot be null.
         */
        private val CONFIG_TRANSCRIPTION_X_REQUEST_RESPONSE = stringPreferencesKey("config_transcription_x_request_response")
        /**
         * Also written as an empty string for null; loadConfigFromStorage maps that empty string
         * back to null, so the default endpoint is used instead.
         */
        private val CONFIG_TRANSCRIPTION_TRANSLATION_ENDPOINT = stringPreferencesKey("config_transcription_translation_endpoint")

        // Features Config keys
        private val CONFIG_FEATURES_KARAOKE = booleanPreferencesKey("config_features_karaoke")
        /**
         * Feature flags are stored as plain booleans; on a fresh cache load a stored false
         * overrides a default of true, since only a missing key falls back to the default.
         */
        private val CONFIG_FEATURES_ADVANCED_STYLING = booleanPreferencesKey("config_features_advanced_styling")
        private val CONFIG_FEATURES_MAX_DURATION = intPreferencesKey("config_features_max_duration")
        private val CONFIG_FEATURES_SHOW_CROWN = booleanPreferencesKey("config_features_show_crown")
        private val CONFIG_FEATURES_SHOW_EXPORT_UPGRADE_MODAL = booleanPreferencesKey("config_features_show_export_upgrade_modal")
        /**
         * The modal title and description are stored as given; in a merged config each is the
         * remote text when it is non-empty, otherwise the local one.
         */
        private val CONFIG_FEATURES_EXPORT_UPGRADE_MODAL_TITLE = stringPreferencesKey("config_features_export_upgrade_modal_title")
        private val CONFIG_FEATURES_EXPORT_UPGRADE_MODAL_DESCRIPTION = stringPreferencesKey("config_features_export_upgrade_modal_description")

        // Subscription Config keys
        private val CONFIG_SUBSCRIPTION_API_KEY = stringPreferencesKey("config_subscription_api_key")
        /**
         * In a merged config the free and pro limits carry the remote value only when it is above
         * zero; otherwise the local default is what gets stored here.
         */
        private val CONFIG_SUBSCRIPTION_FREE_LIMIT = intPreferencesKey("config_subscription_free_limit")
        private val CONFIG_SUBSCRIPTION_PRO_LIMIT = intPreferencesKey("config_subscription_pro_limit")
        /**
         * The merge copies the unlimited limit from the remote config without a positivity check,
         * so whatever the server or the defaults supplied is stored here.
         */
        private val CONFIG_SUBSCRIPTION_UNLIMITED_LIMIT = intPreferencesKey("config_subscription_unlimited_limit")
        private val CONFIG_SUBSCRIPTION_PAYWALL_OFFERING = stringPreferencesKey("config_subscription_paywall_offering")
        private val CONFIG_SUBSCRIPTION_PAYWALL_THEME = stringPreferencesKey("config_subscription_paywall_theme")
        private val CONFIG_SUBSCRIPTION_ALLOW_UPGRADES = booleanPreferencesKey("config_subscription_allow_upgrades")

        /**
         * Normalize AdTriggerConfig to ensure valid configuration
         *
         * Validates:
         * - showUpgradeBefore and showUpgradeAfter cannot both be true
         * - adType must be "interstitial" or "rewarded"
         */
        fun normalizeAdTriggerConfig(config: AdTriggerConfig): AdTriggerConfig {
            // Validate showUpgradeBefore and showUpgradeAfter cannot both be true
            if (config.showUpgradeBefore && config.showUpgradeAfter) {
                // Both flags set to true is treated as a conflict, and showing the upgrade before
                // the ad wins. Example: enabled=true, before=true, after=true, adType "video"
                // becomes enabled=true, before=true, after=false, adType "interstitial".
                SentryLogcatAdapter.w(TAG, "Invalid config: showUpgradeBefore and showUpgradeAfter cannot both be true. " +
                        "Defaulting to showUpgradeBefore=true, showUpgradeAfter=false")
                // This early return has to repeat the adType check itself, because the shared
                // normalization below is never reached on this path.
                return AdTriggerConfig(
                    enabled = config.enabled,
                    showUpgradeBefore = true,
                    showUpgradeAfter = false,
                    adType = if (config.adType in listOf("interstitial", "rewarded")) config.adType else "interstitial"
                )
            }

            // Ensure adType is valid
            val normalizedAdType = if (config.adType in listOf("interstitial", "rewarded")) {
                // Matching is exact and case-sensitive: "Rewarded" or "rewarded " is not in the
                // list, so it is replaced by "interstitial".
                config.adType
            } else {
                "interstitial"
            }

            // When the flags do not conflict they pass through unchanged, including both false;
            // enabled is never altered, so a disabled trigger stays disabled whatever adType
            // results.
            return AdTriggerConfig(
                enabled = config.enabled,
                showUpgradeBefore = config.showUpgradeBefore,
                showUpgradeAfter = config.showUpgradeAfter,
                adType = normalizedAdType
            )
        }

        /**
         * Merge local and remote configurations
         *
         * Strategy:
         * - Remote config values OVERRIDE local config values when present
         * - Local config provides fallback values for any missing remote properties
         * - Always returns a complete RemoteConfig with all fields populated
         *
         * @param local Default configuration from LocalConfig (baseline)
         * @param remote Remote configuration from server (overrides)
         * @return Merged complete configuration
         */
        fun mergeRemoteConfigs(local: RemoteConfig, remote: RemoteConfig): RemoteConfig {
            // Merge API Config
            val api = ApiConfig(
                baseURL = remote.api.baseURL.ifEmpty { local.api.baseURL },
                alternativeUrl = remote.api.alternativeUrl ?: local.api.alternativeUrl,
                timeout = if (remote.api.timeout > 0) remote.api.timeout else local.api.timeout,
                retryAttempts = if (remote.api.retryAttempts > 0) remote.api.retryAttempts else local.api.retryAttempts,
                pollInterval = if (remote.api.pollInterval > 0) remote.api.pollInterval else local.api.pollInterval
            )

            // Merge Transcription Config
            val transcription = TranscriptionConfig(
                endpoint = remote.transcription.endpoint.ifEmpty { local.transcription.endpoint },
                defaultLanguage = remote.transcription.defaultLanguage.ifEmpty { local.transcription.defaultLanguage },
                maxWordsPerLine = if (remote.transcription.maxWordsPerLine > 0) remote.transcription.maxWordsPerLine else local.transcription.maxWordsPerLine,
                supportedLanguages = remote.transcription.supportedLanguages.takeIf { it.isNotEmpty() }
                    ?: local.transcription.supportedLanguages,
                languageNames = remote.transcription.languageNames.takeIf { it.isNotEmpty() }
                    ?: local.transcription.languageNames,
                cloudflareApiToken = remote.transcription.cloudflareApiToken ?: local.transcription.cloudflareApiToken,
                // xRequestResponse comes from remote if present, otherwise from local
                xRequestResponse = remote.transcription.xRequestResponse ?: local.transcription.xRequestResponse,
                // translationEndpoint comes from remote if present, otherwise from local
                translationEndpoint = remote.transcription.translationEndpoint ?: local.transcription.translationEndpoint
            )

            // Merge Features Config
            val features = FeatureConfig(
                // Core features from remote
                enableKaraoke = remote.features.enableKaraoke,
                enableAdvancedStyling = remote.features.enableAdvancedStyling,

                // Welcome screen settings from remote
                showWelcomeScreen = remote.features.showWelcomeScreen,
                showWelcomeScreenVideo = remote.features.showWelcomeScreenVideo,
                welcomeVideo = remote.features.welcomeVideo,

                // Video settings with fallback
                maxVideoDuration = if (remote.features.maxVideoDuration > 0) remote.features.maxVideoDuration else local.features.maxVideoDuration,
                supportedVideoFormats = remote.features.supportedVideoFormats.takeIf { it.isNotEmpty() }
                    ?: local.features.supportedVideoFormats,

                // UI features from remote
                showCrownInEmptyState = remote.features.showCrownInEmptyState,
                enableDebugMenu = remote.features.enableDebugMenu,
                enforceSubtitleBounds = if (!remote.features.enforceSubtitleBounds) {
                    // If remote is false, check local
                    local.features.enforceSubtitleBounds
                } else {
                    // If remote is true, use it
                    true
                },

                // Export upgrade modal with fallback
                showExportUpgradeModal = remote.features.showExportUpgradeModal,
                exportUpgradeModalTitle = if (remote.features.exportUpgradeModalTitle.isNotEmpty()) {
                    // A non-empty remote text wins and an empty one falls back to local, the same
                    // rule the ifEmpty fields use. In this merge, booleans are taken from remote
                    // as they are, except enforceSubtitleBounds, which is true when either side is
                    // true. Numbers at or below zero fall back to local: a remote timeout of 0
                    // with a local timeout of 30 gives 30.
                    remote.features.exportUpgradeModalTitle
                } else {
                    // Reached when the remote title is empty, so the server cannot blank out the
                    // local title.
                    local.features.exportUpgradeModalTitle
                },
                exportUpgradeModalDescription = if (remote.features.exportUpgradeModalDescription.isNotEmpty()) {
                    // Same rule as the title: an empty remote description falls back to the local
                    // one.
                    remote.features.exportUpgradeModalDescription
                } else {
                    // In the ad section further down, each remote trigger goes through
                    // normalizeAdTriggerConfig, and a cooldown or max-ads count at or below zero
                    // takes the local value.
                    local.features.exportUpgradeModalDescription
                },

                // Translation enablement from remote
                enableTranslation = remote.features.enableTranslation,
                showHelpIcon = remote.features.showHelpIcon
            )

            // Merge Subscription Config
            val subscription = SubscriptionConfig(
                revenueCatApiKey = remote.subscription.revenueCatApiKey.ifEmpty { local.subscription.revenueCatApiKey },
                freeVideoLimit = if (remote.subscription.freeVideoLimit > 0) remote.subscription.freeVideoLimit else local.subscription.freeVideoLimit,
                proVideoLimit = if (remote.subscription.proVideoLimit > 0) remote.subscription.proVideoLimit else local.subscription.proVideoLimit,
                unlimitedVideoLimit = remote.subscription.unlimitedVideoLimit,
                paywallOffering = remote.subscription.paywallOffering.ifEmpty { local.subscription.paywallOffering },
                paywallTheme = remote.subscription.paywallTheme.ifEmpty { local.subscription.paywallTheme },
                allowUpgrades = remote.subscription.allowUpgrades,
                productIds = remote.subscription.productIds ?: local.subscription.productIds
            )

            // Merge Takeover Config
            // Takeover config is a UI feature that can be disabled entirely
            val takeover = TakeoverConfig(
                isEnabled = remote.takeover.isEnabled, // Remote controls enable/disable
                type = remote.takeover.type.ifEmpty { local.takeover.type },
                title = remote.takeover.title.ifEmpty { local.takeover.title },
                message = remote.takeover.message.ifEmpty { local.takeover.message },
                actionButtonText = remote.takeover.actionButtonText.ifEmpty { local.takeover.actionButtonText },
                cancelButtonText = remote.takeover.cancelButtonText.ifEmpty { local.takeover.cancelButtonText },
                actionURL = remote.takeover.actionURL.ifEmpty { local.takeover.actionURL },
                backgroundColor = remote.takeover.backgroundColor.ifEmpty { local.takeover.backgroundColor },
                textColor = remote.takeover.textColor.ifEmpty { local.takeover.textColor },
                buttonColor = remote.takeover.buttonColor.ifEmpty { local.takeover.buttonColor },
                dismissible = remote.takeover.dismissible,
                forceUpgrade = remote.takeover.forceUpgrade
            )

            // Merge AppLovin Config
            val appLovin = AppLovinConfig(
                sdkKey = remote.appLovin.sdkKey.ifEmpty { local.appLovin.sdkKey },
                interstitialAdUnitId = remote.appLovin.interstitialAdUnitId.ifEmpty { local.appLovin.interstitialAdUnitId },
                rewardedAdUnitId = remote.appLovin.rewardedAdUnitId.ifEmpty { local.appLovin.rewardedAdUnitId },
                isEnabled = remote.appLovin.isEnabled,
                adTriggers = AdTriggersConfig(
                    projectTap = normalizeAdTriggerConfig(remote.appLovin.adTriggers.projectTap),
                    freeExport = normalizeAdTriggerConfig(remote.appLovin.adTriggers.freeExport),
                    afterTranscription = normalizeAdTriggerConfig(remote.appLovin.adTriggers.afterTranscription),
                    firstVideo = normalizeAdTriggerConfig(remote.appLovin.adTriggers.firstVideo),
                    interstitialCooldownSeconds = if (remote.appLovin.adTriggers.interstitialCooldownSeconds > 0)
                        remote.appLovin.adTriggers.interstitialCooldownSeconds else local.appLovin.adTriggers.interstitialCooldownSeconds,
                    maxAdsPerSession = if (remote.appLovin.adTriggers.maxAdsPerSession > 0)
                        remote.appLovin.adTriggers.maxAdsPerSession else local.appLovin.adTriggers.maxAdsPerSession,
                    onlyForFreeUsers = remote.appLovin.adTriggers.onlyForFreeUsers
                )
            )

            // Build and return complete merged config
            return RemoteConfig(
                api = api,
                transcription = transcription,
                features = features,
                subscription = subscription,
                takeover = takeover,
                appLovin = appLovin
            )
        }
    }

    // Every config request goes through headersInterceptor, the only interceptor added to this
    // client.
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(headersInterceptor)
        .build()

    // The base URL is fixed when the manager is built, so a fetched api.baseURL changes the
    // published config but not where this client requests the config from. Retrofit rejects a base
    // URL whose path does not end in a slash, and construction would then throw.
    private val retrofit = Retrofit.Builder()
        .baseUrl(LocalConfig.baseUrl())
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    // Created once from the Retrofit instance above; fetchRemoteConfigInternal is its only caller
    // in this class.
    private val configApiService: ConfigApiService = retrofit.create(ConfigApiService::class.java)

    // Background scope for config fetching
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Observable state
    private val _currentConfig = MutableStateFlow(LocalConfig.defaults())
    // Starts at LocalConfig.defaults(), so collectors get a complete config before any load or
    // fetch. It is replaced only by a fresh cache load or a successful remote fetch.
    val currentConfig: StateFlow<RemoteConfig> = _currentConfig.asStateFlow()

    // True from the start of fetchAndUpdateConfig until it returns or throws; the background retry
    // after a timeout does not set it.
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Set to true at the end of each normal return of fetchAndUpdateConfig, on success or
    // fallback, and never set back to false here.
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    /**
     * Check the config cache in DataStore; while it is still fresh its values are applied
     */
    suspend fun loadConfigFromStorage() {
        // Any read or mapping error is logged and leaves the current config unchanged.
        try {
            // first() takes a single snapshot, so this call does not observe later DataStore
            // writes.
            val preferences = context.configDataStore.data.first()
            // Without a saved timestamp the age is measured from 0, which is far beyond 24 hours,
            // so nothing is applied.
            val timestamp = preferences[CONFIG_TIMESTAMP] ?: 0L

            // Check if cache is still valid (24 hours)
            val cacheExpiry = 60 * 60 * 24 * 1000L // 24 hours in milliseconds
            // Example: a cache saved 23 hours ago has an age of 82,800,000 ms, under 86,400,000,
            // so it is applied. At 25 hours it is skipped, and the current config is left as it
            // was rather than reset to defaults. A timestamp in the future gives a negative age
            // and also counts as fresh.
            if (System.currentTimeMillis() - timestamp < cacheExpiry) {
                // The stored api, transcription and feature values are laid over the local
                // defaults; a field that was not stored keeps its default.
                val config = LocalConfig.defaults()
                // The result starts from fresh defaults, not from the current value, so the
                // subscription, takeover and ad sections are LocalConfig defaults after this call.
                _currentConfig.value = config.copy(
                    api = config.api.copy(
                        baseURL = preferences[CONFIG_API_BASE_URL] ?: config.api.baseURL,
                        timeout = preferences[CONFIG_API_TIMEOUT] ?: config.api.timeout,
                        retryAttempts = preferences[CONFIG_API_RETRY_ATTEMPTS] ?: config.api.retryAttempts
                    ),
                    transcription = config.transcription.copy(
                        endpoint = preferences[CONFIG_TRANSCRIPTION_ENDPOINT] ?: config.transcription.endpoint,
                        defaultLanguage = preferences[CONFIG_TRANSCRIPTION_DEFAULT_LANGUAGE] ?: config.transcription.defaultLanguage,
                        maxWordsPerLine = preferences[CONFIG_TRANSCRIPTION_MAX_WORDS] ?: config.transcription.maxWordsPerLine,
                        xRequestResponse = preferences[CONFIG_TRANSCRIPTION_X_REQUEST_RESPONSE] ?: config.transcription.xRequestResponse,
                        // An empty string was stored for a missing endpoint
                        translationEndpoint = preferences[CONFIG_TRANSCRIPTION_TRANSLATION_ENDPOINT]?.ifEmpty { null }
                            ?: config.transcription.translationEndpoint
                    ),
                    features = config.features.copy(
                        enableKaraoke = preferences[CONFIG_FEATURES_KARAOKE] ?: config.features.enableKaraoke,
                        enableAdvancedStyling = preferences[CONFIG_FEATURES_ADVANCED_STYLING] ?: config.features.enableAdvancedStyling,
                        maxVideoDuration = preferences[CONFIG_FEATURES_MAX_DURATION] ?: config.features.maxVideoDuration,
                        showCrownInEmptyState = preferences[CONFIG_FEATURES_SHOW_CROWN] ?: config.features.showCrownInEmptyState,
                        showExportUpgradeModal = preferences[CONFIG_FEATURES_SHOW_EXPORT_UPGRADE_MODAL] ?: config.features.showExportUpgradeModal,
                        exportUpgradeModalTitle = preferences[CONFIG_FEATURES_EXPORT_UPGRADE_MODAL_TITLE] ?: config.features.exportUpgradeModalTitle,
                        exportUpgradeModalDescription = preferences[CONFIG_FEATURES_EXPORT_UPGRADE_MODAL_DESCRIPTION]
                            ?: config.features.exportUpgradeModalDescription
                    )
                )
            }

        } catch (e: Exception) {
            // Errors are only logged; fetchAndUpdateConfig cannot tell a failed read from a stale
            // or empty cache.
            SentryLogcatAdapter.e(TAG, "Error loading config from storage: ${e.message}")
        }
    }

    /**
     * Save config to DataStore
     */
    suspend fun saveConfigToStorage(config: RemoteConfig) {
        // Failures are caught and logged, so a caller gets no signal that the cache was not
        // written.
        try {
            // edit applies all these writes as one transaction, so the timestamp is never stored
            // without the values it dates.
            context.configDataStore.edit { preferences ->
                // Store timestamp
                preferences[CONFIG_TIMESTAMP] = System.currentTimeMillis()

                // Store API configuration
                preferences[CONFIG_API_BASE_URL] = config.api.baseURL
                // Only the base URL, timeout and retry count are kept from the api section;
                // alternativeUrl and pollInterval are not stored.
                preferences[CONFIG_API_TIMEOUT] = config.api.timeout
                preferences[CONFIG_API_RETRY_ATTEMPTS] = config.api.retryAttempts

                // Store Transcription configuration
                preferences[CONFIG_TRANSCRIPTION_ENDPOINT] = config.transcription.endpoint
                // Only these scalar transcription fields are stored; the language lists and the
                // token field are not.
                preferences[CONFIG_TRANSCRIPTION_DEFAULT_LANGUAGE] = config.transcription.defaultLanguage
                preferences[CONFIG_TRANSCRIPTION_MAX_WORDS] = config.transcription.maxWordsPerLine
                preferences[CONFIG_TRANSCRIPTION_X_REQUEST_RESPONSE] = config.transcription.xRequestResponse ?: ""
                preferences[CONFIG_TRANSCRIPTION_TRANSLATION_ENDPOINT] = config.transcription.translationEndpoint ?: ""

                // Store Features configuration
                preferences[CONFIG_FEATURES_KARAOKE] = config.features.enableKaraoke
                preferences[CONFIG_FEATURES_ADVANCED_STYLING] = config.features.enableAdvancedStyling
                preferences[CONFIG_FEATURES_MAX_DURATION] = config.features.maxVideoDuration
                preferences[CONFIG_FEATURES_SHOW_CROWN] = config.features.showCrownInEmptyState
                preferences[CONFIG_FEATURES_SHOW_EXPORT_UPGRADE_MODAL] = config.features.showExportUpgradeModal
                preferences[CONFIG_FEATURES_EXPORT_UPGRADE_MODAL_TITLE] = config.features.exportUpgradeModalTitle
                preferences[CONFIG_FEATURES_EXPORT_UPGRADE_MODAL_DESCRIPTION] = config.features.exportUpgradeModalDescription

                // Store Subscription configuration
                preferences[CONFIG_SUBSCRIPTION_API_KEY] = config.subscription.revenueCatApiKey
                preferences[CONFIG_SUBSCRIPTION_FREE_LIMIT] = config.subscription.freeVideoLimit
                preferences[CONFIG_SUBSCRIPTION_PRO_LIMIT] = config.subscription.proVideoLimit
                preferences[CONFIG_SUBSCRIPTION_UNLIMITED_LIMIT] = config.subscription.unlimitedVideoLimit
                preferences[CONFIG_SUBSCRIPTION_PAYWALL_OFFERING] = config.subscription.paywallOffering
                preferences[CONFIG_SUBSCRIPTION_PAYWALL_THEME] = config.subscription.paywallTheme
                preferences[CONFIG_SUBSCRIPTION_ALLOW_UPGRADES] = config.subscription.allowUpgrades
            }
        } catch (e: Exception) {
            // The config already published in currentConfig stays in effect even when this write
            // fails.
            SentryLogcatAdapter.e(TAG, "Error saving config to storage: ${e.message}")
        }
    }

    /**
     * Fetch config from network and update storage
     *
     * - Waits at most 5s for the remote config
     * - On timeout: continue fetching in background
     * - On success: persisted for next launch
     * - Always sets isInitialized = true
     *
     * @return true if the remote config was fetched in time, false otherwise
     */
    suspend fun fetchAndUpdateConfig(): Boolean {
        // Raised before any work and cleared in the finally block, so it returns to false even
        // when a cancellation escapes.
        _isLoading.value = true
        // Start time shared by every duration log, including the background one, whose total
        // therefore includes the 5 second wait.
        val startTime = System.currentTimeMillis()

        try {
            // Start network fetch with 5s timeout
            val result = withTimeoutOrNull(5000) {
                // withTimeoutOrNull cancels this call after 5000 ms and yields null.
                // fetchRemoteConfigInternal rethrows that cancellation instead of turning it into
                // false, so null means a timeout and false means a failure reported by the fetch.
                fetchRemoteConfigInternal()
            }

            // result is a Boolean? here, so comparing with true is what separates success from
            // both null and false.
            if (result == true) {
                // Success - config fetched and saved
                val duration = System.currentTimeMillis() - startTime
                Log.d(TAG, "Config fetched successfully in ${duration}ms")
                // The fetch has already published and stored the merged config, so this path needs
                // no storage load.
                _isInitialized.value = true
                return true
            } else {
                // Timeout or failure - use local config as fallback
                val duration = System.currentTimeMillis() - startTime
                // Only a timeout starts a background retry; an explicit failure, such as a
                // server-side failure flag or a network error, is not retried.
                if (result == null) {
                    SentryLogcatAdapter.w(TAG, "Remote config fetch timed out after ${duration}ms, using local fallback")
                    // Continue fetching in background for next launch
                    backgroundScope.launch {
                        // This coroutine runs in backgroundScope on Dispatchers.IO and is not
                        // awaited, so it outlives the 5 second wait. fetchRemoteConfigInternal
                        // already turns errors into false, so this catch sees only what that
                        // method rethrows, such as a cancellation.
                        try {
                            Log.d(TAG, "Continuing config fetch in background...")
                            // On success this call publishes and saves the new config, so
                            // currentConfig can change after fetchAndUpdateConfig has already
                            // returned false.
                            val bgResult = fetchRemoteConfigInternal()
                            if (bgResult) {
                                val bgDuration = System.currentTimeMillis() - startTime
                                Log.d(TAG, "Background config fetch succeeded after ${bgDuration}ms total")
                            }
                        } catch (e: Exception) {
                            SentryLogcatAdapter.w(TAG, "Background config fetch failed: ${e.message}")
                        }
                    }
                } else {
                    SentryLogcatAdapter.w(TAG, "Remote config fetch failed after ${duration}ms, using local fallback")
                }
                // Try loading from storage as fallback
                loadConfigFromStorage()
                // Set only after loadConfigFromStorage completes, so by the time observers see
                // true, any fresh cache has already been applied.
                _isInitialized.value = true
                // false covers both timeout and failure; callers can still read currentConfig,
                // since it always holds a complete config.
                return false
            }
        } finally {
            // Runs on every exit, including the early return on success.
            _isLoading.value = false
        }
    }

    /**
     * Fetch the remote config, merge it with the local defaults, publish it and store it
     *
     * @return true if successful, false on any error
     */
    private suspend fun fetchRemoteConfigInternal(): Boolean {
        // Every exit path but a cancellation returns a Boolean, so the caller's withTimeoutOrNull
        // result is true, false or null (its timeout's cancellation gives null).
        return try {
            // Get device info using DeviceInfoProvider
            val deviceInfo = deviceInfoProvider.collectDeviceInfo()

            // Fetch remote config
            val response = configApiService.fetchConfig(deviceInfo)

            // A response whose success flag is false counts as a failure with no retry, even
            // though the HTTP call itself completed.
            if (!response.success) {
                SentryLogcatAdapter.w(TAG, "Remote config fetch failed: ${response.message}")
                // This early return leaves currentConfig and storage untouched.
                return false
            }

            // Use default values when server omits sections
            val defaults = LocalConfig.defaults()

            // Transform wrapper to RemoteConfig (each section has optional override; use local default when missing)
            val remoteWrapper = response.config
            // A missing section is replaced whole by its default. A present api or transcription
            // section is used as sent, and mergeRemoteConfigs later replaces its empty strings and
            // its numbers at or below zero.
            val apiConfig = remoteWrapper.api ?: defaults.api
            val transcriptionConfig = remoteWrapper.transcription ?: defaults.transcription
            // Features are rebuilt field by field: nullable server fields fall back to the
            // defaults here, while the rest are copied as sent and left to mergeRemoteConfigs.
            val featureConfig = remoteWrapper.features?.let { f ->
                val rawWelcome = f.welcomeVideo
                val defaultWelcome = defaults.features.welcomeVideo
                FeatureConfig(
                    enableKaraoke = f.enableKaraoke,
                    enableAdvancedStyling = f.enableAdvancedStyling,
                    showWelcomeScreen = f.showWelcomeScreen ?: defaults.features.showWelcomeScreen,
                    showWelcomeScreenVideo = f.showWelcomeScreenVideo ?: defaults.features.showWelcomeScreenVideo,
                    welcomeVideo = rawWelcome?.let {
                        // The welcome video is filled field by field, so a server object with only
                        // a url keeps the default fullWidth and cornerRadiusDp; with no object at
                        // all the whole default is used.
                        WelcomeVideoConfig(
                            url = it.url ?: defaultWelcome.url,
                            fullWidth = it.fullWidth ?: defaultWelcome.fullWidth,
                            cornerRadiusDp = it.cornerRadiusDp ?: defaultWelcome.cornerRadiusDp
                        )
                    } ?: defaultWelcome,
                    maxVideoDuration = f.maxVideoDuration,
                    supportedVideoFormats = f.supportedVideoFormats,
                    showCrownInEmptyState = f.showCrownInEmptyState,
                    enableDebugMenu = f.enableDebugMenu,
                    enforceSubtitleBounds = f.enforceSubtitleBounds,
                    showExportUpgradeModal = f.showExportUpgradeModal ?: defaults.features.showExportUpgradeModal,
                    exportUpgradeModalTitle = f.exportUpgradeModalTitle ?: defaults.features.exportUpgradeModalTitle,
                    exportUpgradeModalDescription = f.exportUpgradeModalDescription ?: defaults.features.exportUpgradeModalDescription,
                    enableTranslation = f.enableTranslation ?: defaults.features.enableTranslation,
                    showHelpIcon = f.showHelpIcon ?: defaults.features.showHelpIcon
                )
            } ?: defaults.features
            // Every subscription field is nullable in the response and falls back to its default
            // one by one; mergeRemoteConfigs then also replaces empty strings and free or pro
            // limits at or below zero.
            val subscriptionConfig = remoteWrapper.subscription?.let { s ->
                SubscriptionConfig(
                    revenueCatApiKey = s.revenueCatApiKey ?: defaults.subscription.revenueCatApiKey,
                    freeVideoLimit = s.freeVideoLimit ?: defaults.subscription.freeVideoLimit,
                    proVideoLimit = s.proVideoLimit ?: defaults.subscription.proVideoLimit,
                    unlimitedVideoLimit = s.unlimitedVideoLimit ?: defaults.subscription.unlimitedVideoLimit,
                    paywallOffering = s.paywallOffering ?: defaults.subscription.paywallOffering,
                    paywallTheme = s.paywallTheme ?: defaults.subscription.paywallTheme,
                    allowUpgrades = s.allowUpgrades ?: defaults.subscription.allowUpgrades,
                    productIds = s.productIds ?: defaults.subscription.productIds
                )
            } ?: defaults.subscription
            // Takeover fields follow the same per-field fallback; isEnabled, dismissible and
            // forceUpgrade end up as resolved here, since the merge takes those booleans straight
            // from remote.
            val takeoverConfig = remoteWrapper.takeover?.let { t ->
                val d = defaults.takeover
                TakeoverConfig(
                    isEnabled = t.isEnabled ?: d.isEnabled,
                    type = t.type ?: d.type,
                    title = t.title ?: d.title,
                    message = t.message ?: d.message,
                    actionButtonText = t.actionButtonText ?: d.actionButtonText,
                    cancelButtonText = t.cancelButtonText ?: d.cancelButtonText,
                    actionURL = t.actionURL ?: d.actionURL,
                    backgroundColor = t.backgroundColor ?: d.backgroundColor,
                    textColor = t.textColor ?: d.textColor,
                    buttonColor = t.buttonColor ?: d.buttonColor,
                    dismissible = t.dismissible ?: d.dismissible,
                    forceUpgrade = t.forceUpgrade ?: d.forceUpgrade
                )
            } ?: defaults.takeover
            // The ad section falls back at three levels: the whole section, the adTriggers block,
            // and each trigger, whose null fields come from the matching default trigger through
            // toAdTriggerConfig.
            val appLovinConfig = remoteWrapper.appLovin?.let { a ->
                val d = defaults.appLovin
                val ds = d.adTriggers
                // Triggers are only mapped here; normalizeAdTriggerConfig, called inside
                // mergeRemoteConfigs, later resolves the before/after conflict and the adType.
                val triggers = a.adTriggers?.let { t ->
                    AdTriggersConfig(
                        projectTap = t.projectTap?.toAdTriggerConfig(ds.projectTap) ?: ds.projectTap,
                        freeExport = t.freeExport?.toAdTriggerConfig(ds.freeExport) ?: ds.freeExport,
                        afterTranscription = t.afterTranscription?.toAdTriggerConfig(ds.afterTranscription) ?: ds.afterTranscription,
                        firstVideo = t.firstVideo?.toAdTriggerConfig(ds.firstVideo) ?: ds.firstVideo,
                        interstitialCooldownSeconds = t.interstitialCooldownSeconds ?: ds.interstitialCooldownSeconds,
                        maxAdsPerSession = t.maxAdsPerSession ?: ds.maxAdsPerSession,
                        onlyForFreeUsers = t.onlyForFreeUsers ?: ds.onlyForFreeUsers
                    )
                } ?: ds
                AppLovinConfig(
                    sdkKey = a.sdkKey ?: d.sdkKey,
                    interstitialAdUnitId = a.interstitialAdUnitId ?: d.interstitialAdUnitId,
                    rewardedAdUnitId = a.rewardedAdUnitId ?: d.rewardedAdUnitId,
                    isEnabled = a.isEnabled ?: d.isEnabled,
                    adTriggers = triggers
                )
            } ?: defaults.appLovin

            // Every section is non-null by now, which the merge needs, because it reads every
            // field of both arguments.
            val remoteConfig = RemoteConfig(
                api = apiConfig,
                transcription = transcriptionConfig,
                features = featureConfig,
                subscription = subscriptionConfig,
                takeover = takeoverConfig,
                appLovin = appLovinConfig
            )

            // Merge remote config with local defaults
            val mergedConfig = mergeRemoteConfigs(LocalConfig.defaults(), remoteConfig)

            // Update state
            _currentConfig.value = mergedConfig

            // Save to storage for next startup
            saveConfigToStorage(mergedConfig)

            // true is returned once the merged config is published, even if saveConfigToStorage
            // failed, since that method swallows its own errors.
            true
        } catch (e: IOException) {
            // I/O errors are logged as warnings and the other exceptions below as errors; both
            // give false, and the current config stays unchanged because publishing happens only
            // at the end of the try block.
            SentryLogcatAdapter.w(TAG, "Network error fetching remote config: ${e.message}")
            false
        } catch (e: CancellationException) {
            // A cancelled fetch is not a failure: the cancellation goes on to the caller.
            throw e
        } catch (e: Exception) {
            // This broad catch turns any other error into false.
            SentryLogcatAdapter.e(TAG, "Error fetching remote config: ${e.message}")
            // After a false result the caller falls back to the storage cache, and no background
            // retry is started for this case.
            false
        }
    }

    /**
     * Map server [ServerAdTriggerConfig] (all nullable) to [AdTriggerConfig], using [default] for null fields.
     */
    private fun ServerAdTriggerConfig.toAdTriggerConfig(default: AdTriggerConfig): AdTriggerConfig = AdTriggerConfig(
        enabled = enabled ?: default.enabled,
        showUpgradeBefore = showUpgradeBefore ?: default.showUpgradeBefore,
        showUpgradeAfter = showUpgradeAfter ?: default.showUpgradeAfter,
        adType = adType ?: default.adType
    )
}
