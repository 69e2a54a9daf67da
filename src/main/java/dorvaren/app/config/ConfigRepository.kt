/*
 * Exposes ConfigManager's configuration through short accessors. Each getter or function reads
 * currentConfig.value when it is called, so it returns whatever snapshot the manager last
 * published, and a later update shows up on the next call without any collecting. Many members are
 * aliases that return the same field as another member, so changing one changes its partner too.
 */
package dorvaren.app.config

class ConfigRepository(
    private val configManager: ConfigManager
) {
    // Acceso directo a StateFlows
    val currentConfig = configManager.currentConfig
    private val isLoading = configManager.isLoading
    private val isInitialized = configManager.isInitialized
    val remoteConfig get() = currentConfig
    val configFlow get() = currentConfig

    /**
     * A custom getter with no backing field, so it re-reads the latest snapshot on every access,
     * like all the getters here.
     */
    val welcomeVideoConfig get() = currentConfig.value.features.welcomeVideo

    // Métodos helper para evitar verbosidad en las llamadas
    fun isDebugMenuEnabled() = currentConfig.value.features.enableDebugMenu
    fun shouldShowHelpIcon() = currentConfig.value.features.showHelpIcon
    /**
     * Returns exactly shouldShowHelpIcon(), so the help flag and the help icon flag cannot differ.
     */
    fun isHelpEnabled() = shouldShowHelpIcon()
    fun shouldShowWelcomeScreen() = currentConfig.value.features.showWelcomeScreen
    val shouldShowWelcomeScreenVideo get() = currentConfig.value.features.showWelcomeScreenVideo
    fun shouldShowCrownInEmptyState() = currentConfig.value.features.showCrownInEmptyState
    /**
     * Returns exactly shouldShowCrownInEmptyState(), so both read the same showCrownInEmptyState
     * feature flag.
     */
    fun isPremiumEnabled() = shouldShowCrownInEmptyState()
    fun getMaxVideoDuration() = currentConfig.value.features.maxVideoDuration
    /**
     * Same number as getMaxVideoDuration(); no conversion is applied.
     */
    val maxVideoDurationSeconds get() = getMaxVideoDuration()
    val supportedVideoFormats get() = currentConfig.value.features.supportedVideoFormats
    val enforceSubtitleBounds get() = currentConfig.value.features.enforceSubtitleBounds
    val isTranslationEnabled get() = currentConfig.value.features.enableTranslation

    // Transcription: languages, line length, response mode, job-store token, translation endpoint
    val supportedLanguages get() = currentConfig.value.transcription.supportedLanguages
    val languageNames get() = currentConfig.value.transcription.languageNames
    fun getMaxWordsPerLine() = currentConfig.value.transcription.maxWordsPerLine
    val headerText get() = currentConfig.value.transcription.xRequestResponse
    /**
     * Returns the same xRequestResponse value as headerText.
     */
    fun getRequestResponseHeader() = headerText
    fun getCloudflareApiToken() = currentConfig.value.transcription.cloudflareApiToken
    fun getTranslationApiUrl() = currentConfig.value.transcription.translationEndpoint

    fun getBaseUrl() = currentConfig.value.api.baseURL
    fun getAlternativeUrl() = currentConfig.value.api.alternativeUrl
    fun getPollInterval() = currentConfig.value.api.pollInterval
    fun getRetryAttempts() = currentConfig.value.api.retryAttempts
    fun getTimeout() = currentConfig.value.api.timeout
    /**
     * getTimeoutSeconds and getMaxRetryAttempts below return the same fields as getTimeout and
     * getRetryAttempts, unchanged.
     */
    fun getTimeoutSeconds() = getTimeout()
    fun getMaxRetryAttempts() = getRetryAttempts()

    fun getProductIds() = currentConfig.value.subscription.productIds
    // Names the subscription code reads: the RevenueCat key and the video limit of each plan
    val productLabel get() = currentConfig.value.subscription.revenueCatApiKey
    fun getConfigVersion() = currentConfig.value.subscription.freeVideoLimit
    fun getProductCount() = currentConfig.value.subscription.proVideoLimit
    fun getDelaySeconds() = currentConfig.value.subscription.unlimitedVideoLimit
    val paywallOffering get() = currentConfig.value.subscription.paywallOffering
    /**
     * Returns the same paywallOffering value as the property above.
     */
    fun getPaywallOfferingId() = paywallOffering
    fun getPaywallConfig() = checkSubscriptionConfig()
    fun refreshProductIds() = checkSubscriptionConfig()

    // Solo accede a la configuración de suscripción, sin devolver nada
    fun checkSubscriptionConfig() {
        currentConfig.value.subscription
    }
}
