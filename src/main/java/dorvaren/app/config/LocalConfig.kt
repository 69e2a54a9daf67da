/*
 * Both functions build fresh values on every call. baseUrl reads the system property each time and
 * defaults builds a new RemoteConfig from it, so changing the property changes later defaults.
 * Ads, the takeover screen and the debug menu start switched off, and the takeover colours match
 * the takeover screen's fallbacks.
 */
package dorvaren.app.config

/**
 * The built-in configuration: what the app runs on before (or without) a remote config, and the
 * baseline the remote config is merged into. The backend's address is the setting dorvaren.baseUrl.
 */
object LocalConfig {
    /**
     * The placeholder host is used only when the property is unset.
     */
    fun baseUrl(): String = System.getProperty("dorvaren.baseUrl") ?: "https://app.example/"

    /**
     * trimEnd removes every trailing slash, so the default base loses its final slash while
     * baseUrl() itself keeps it. Every ad trigger starts with all three of its flags false.
     */
    fun defaults() = RemoteConfig(
        api = ApiConfig(baseURL = baseUrl().trimEnd('/'), alternativeUrl = null, timeout = 60, retryAttempts = 3, pollInterval = 2.0),
        transcription = TranscriptionConfig(
            endpoint = "/transcribe", defaultLanguage = "en", maxWordsPerLine = 5,
            supportedLanguages = listOf("en", "es"), languageNames = mapOf("en" to "English", "es" to "Spanish"),
            cloudflareApiToken = null, xRequestResponse = "sse", translationEndpoint = null
        ),
        features = FeatureConfig(
            enableKaraoke = true, enableAdvancedStyling = true, showWelcomeScreen = true, showWelcomeScreenVideo = false,
            welcomeVideo = WelcomeVideoConfig(url = "", fullWidth = false, cornerRadiusDp = 12), maxVideoDuration = 300,
            supportedVideoFormats = listOf("mp4", "mov"), showCrownInEmptyState = true, enableDebugMenu = false,
            enforceSubtitleBounds = true, showExportUpgradeModal = false, exportUpgradeModalTitle = "",
            exportUpgradeModalDescription = "", enableTranslation = true, showHelpIcon = true
        ),
        subscription = SubscriptionConfig(
            revenueCatApiKey = "", freeVideoLimit = 3, proVideoLimit = 30, unlimitedVideoLimit = -1,
            paywallOffering = "default", paywallTheme = "", allowUpgrades = true, productIds = ProductIds()
        ),
        takeover = TakeoverConfig(
            isEnabled = false, type = "", title = "", message = "", actionButtonText = "", cancelButtonText = "",
            actionURL = "", backgroundColor = "#1E40AF", textColor = "#FFFFFF", buttonColor = "#1D4ED8",
            dismissible = true, forceUpgrade = false
        ),
        appLovin = AppLovinConfig(
            sdkKey = "", interstitialAdUnitId = "", rewardedAdUnitId = "", isEnabled = false,
            adTriggers = AdTriggersConfig(
                projectTap = AdTriggerConfig(false, false, false, "interstitial"),
                freeExport = AdTriggerConfig(false, false, false, "interstitial"),
                afterTranscription = AdTriggerConfig(false, false, false, "interstitial"),
                firstVideo = AdTriggerConfig(false, false, false, "interstitial"),
                interstitialCooldownSeconds = 60, maxAdsPerSession = 3, onlyForFreeUsers = true
            )
        )
    )
}
