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
    val welcomeVideoConfig get() = currentConfig.value.features.welcomeVideoConfig

    // Métodos helper para evitar verbosidad en las llamadas
    fun isFlagOne() = currentConfig.value.features.isFlagOne
    fun isFlagTwo() = currentConfig.value.features.isFlagTwo
    fun isFlagThree() = currentConfig.value.features.isFlagThree
    fun isPremiumFeatureOne() = currentConfig.value.features.premiumFeatureOne
    fun isPremiumFeatureTwo() = currentConfig.value.features.premiumFeatureTwo
    fun isFlagFour() = currentConfig.value.features.isFlagFour
    fun isFlagFive() = currentConfig.value.features.isFlagFive
    fun getCountdownValue() = currentConfig.value.features.countdownValue
    fun getFeatureItems() = currentConfig.value.features.items

    // Textos: helpers para acceso conveniente
    fun getFeatureList() = currentConfig.value.textos.featureList
    fun getPrivacyPolicyUrl() = currentConfig.value.textos.privacyPolicyUrl
    fun getHeaderText() = currentConfig.value.textos.headerText
    fun getTermsUrl() = currentConfig.value.textos.termsUrl
    fun getTexts() = currentConfig.value.textos.texts

    /**
     * Each call returns a snapshot; to react to later changes, collect currentConfig instead.
     */
    fun getBaseUrl() = currentConfig.value.api.baseURL
    fun getAlternativeUrl() = currentConfig.value.api.alternativeUrl
    fun getPollInterval() = currentConfig.value.api.pollInterval
    fun getRetryAttempts() = currentConfig.value.api.retryAttempts
    fun getTimeout() = currentConfig.value.api.timeout
    /**
     * Reads from textos, not api, even though it sits among the API getters.
     */
    fun getMaxValue() = currentConfig.value.textos.maxValue

    /**
     * Subscription limits come straight from the current config with no defaults or clamping
     * applied here.
     */
    fun getMaxFreeProjects() = currentConfig.value.subscription.maxFreeProjects
    fun getPaywallTitle() = currentConfig.value.subscription.paywallTitle
    fun getMaxFreeExports() = currentConfig.value.subscription.maxFreeExports
    fun getProductIds() = currentConfig.value.subscription.productIds
    fun getPaywallSubtitle() = currentConfig.value.subscription.paywallSubtitle
    fun getTrialDays() = currentConfig.value.subscription.trialDays

    // Solo accede a la configuración de suscripción, sin devolver nada
    fun checkSubscriptionConfig() {
        currentConfig.value.subscription
    }
}
