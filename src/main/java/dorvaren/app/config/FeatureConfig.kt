/*
 * Holds the app's feature switches and a few values (welcome video, export upgrade text, video
 * limits) as read from JSON by Gson, each key mapped by @SerializedName to a property of the same
 * spelling. No field has a default, so every value comes from the parsed data.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * welcomeVideo nests its own WelcomeVideoConfig, and supportedVideoFormats is a plain list of
 * format strings.
 */
data class FeatureConfig(
    @SerializedName("enableKaraoke") val enableKaraoke: Boolean,
    @SerializedName("enableAdvancedStyling") val enableAdvancedStyling: Boolean,
    @SerializedName("showWelcomeScreen") val showWelcomeScreen: Boolean,
    @SerializedName("showWelcomeScreenVideo") val showWelcomeScreenVideo: Boolean,
    @SerializedName("welcomeVideo") val welcomeVideo: WelcomeVideoConfig,
    @SerializedName("maxVideoDuration") val maxVideoDuration: Int,
    @SerializedName("supportedVideoFormats") val supportedVideoFormats: List<String>,
    @SerializedName("showCrownInEmptyState") val showCrownInEmptyState: Boolean,
    @SerializedName("enableDebugMenu") val enableDebugMenu: Boolean,
    @SerializedName("enforceSubtitleBounds") val enforceSubtitleBounds: Boolean,
    @SerializedName("showExportUpgradeModal") val showExportUpgradeModal: Boolean,
    @SerializedName("exportUpgradeModalTitle") val exportUpgradeModalTitle: String,
    @SerializedName("exportUpgradeModalDescription") val exportUpgradeModalDescription: String,
    @SerializedName("enableTranslation") val enableTranslation: Boolean,
    @SerializedName("showHelpIcon") val showHelpIcon: Boolean
) {
    /** The names the project list's toolbar reads: the help item and the crown. */
    fun isHelpEnabled() = showHelpIcon
    /**
     * The premium check reports the empty-state crown flag as is, so switching that flag also
     * switches this check.
     */
    fun isPremiumEnabled() = showCrownInEmptyState
}
