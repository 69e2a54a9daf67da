package dorvaren.app.config

import com.google.gson.annotations.SerializedName as b_2

/**
 * Unlike the Server classes, nothing here is nullable or defaulted, so every value must be
 * supplied when this is built. The welcomeVideo nested config and its two show flags are separate
 * fields.
 */
data class FeatureConfig(
    @b_2("enableKaraoke") val enableKaraoke: Boolean,
    @b_2("enableAdvancedStyling") val enableAdvancedStyling: Boolean,
    @b_2("showWelcomeScreen") val showWelcomeScreen: Boolean,
    @b_2("showWelcomeScreenVideo") val showWelcomeScreenVideo: Boolean,
    @b_2("welcomeVideo") val welcomeVideo: WelcomeVideoConfig,
    @b_2("maxVideoDuration") val maxVideoDuration: Int,
    @b_2("supportedVideoFormats") val supportedVideoFormats: List<String>,
    @b_2("showCrownInEmptyState") val showCrownInEmptyState: Boolean,
    @b_2("enableDebugMenu") val enableDebugMenu: Boolean,
    @b_2("enforceSubtitleBounds") val enforceSubtitleBounds: Boolean,
    @b_2("showExportUpgradeModal") val showExportUpgradeModal: Boolean,
    @b_2("exportUpgradeModalTitle") val exportUpgradeModalTitle: String,
    @b_2("exportUpgradeModalDescription") val exportUpgradeModalDescription: String,
    @b_2("enableTranslation") val enableTranslation: Boolean,
    @b_2("showHelpIcon") val showHelpIcon: Boolean
) {
    /** The names the project list's toolbar reads: the help item and the crown. */
    fun isHelpEnabled() = showHelpIcon
    fun isPremiumEnabled() = showCrownInEmptyState
}
