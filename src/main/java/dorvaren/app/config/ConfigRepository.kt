package dorvaren.app.config

/**
 * Read-only view over ConfigManager. Each getter reads currentConfig.value at call time, so two
 * calls may disagree if the config changes between them.
 */
class ConfigRepository(
    private val configManager: ConfigManager
) {
    // Acceso directo a StateFlows
    val currentConfig = configManager.currentConfig
    private val isLoading = configManager.isLoading
    private val isInitialized = configManager.isInitialized

    /**
     * A getter rather than a stored value, so it follows config updates instead of keeping the
     * value seen at construction.
     */
    val welcomeVideoConfig get() = currentConfig.value.features.welcomeVideo

    // Métodos helper para evitar verbosidad en las llamadas
    fun isFlagOne() = currentConfig.value.features.enableDebugMenu
    fun isPremiumFeatureOne() = currentConfig.value.features.showHelpIcon
    fun isPremiumFeatureTwo() = currentConfig.value.features.showWelcomeScreen
    fun isFlagFour() = currentConfig.value.features.showCrownInEmptyState
    fun getCountdownValue() = currentConfig.value.features.maxVideoDuration

    // Textos: helpers para acceso conveniente
    fun getHeaderText() = currentConfig.value.transcription.xRequestResponse

    /**
     * Each call returns a snapshot; to react to later changes, collect currentConfig instead.
     */
    fun getBaseUrl() = currentConfig.value.api.baseURL
    fun getAlternativeUrl() = currentConfig.value.api.alternativeUrl
    fun getPollInterval() = currentConfig.value.api.pollInterval
    fun getRetryAttempts() = currentConfig.value.api.retryAttempts
    fun getTimeout() = currentConfig.value.api.timeout

    /**
     * Subscription limits come straight from the current config with no defaults or clamping
     * applied here.
     */
    fun getProductIds() = currentConfig.value.subscription.productIds
    // Names the subscription code reads: the RevenueCat key and the video limit of each plan
    val productLabel get() = currentConfig.value.subscription.revenueCatApiKey
    fun getConfigVersion() = currentConfig.value.subscription.freeVideoLimit
    fun getProductCount() = currentConfig.value.subscription.proVideoLimit
    fun getDelaySeconds() = currentConfig.value.subscription.unlimitedVideoLimit

    // Solo accede a la configuración de suscripción, sin devolver nada
    fun checkSubscriptionConfig() {
        currentConfig.value.subscription
    }
}
