/*
 * Holds the feature flags, limits and welcome-video settings read from the features object of the
 * remote config JSON, with Gson matching each JSON key to its field through SerializedName.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * Nullable fields let a missing key stay null rather than false, so callers can tell "unset" from
 * "off". The non-null fields have no Kotlin defaults, so there is no no-argument constructor, and
 * Gson fills keys absent from the JSON with null, false or 0 despite the declared non-null types.
 */
data class ServerFeatureConfig(
    @SerializedName("enableKaraoke")
    val enableKaraoke: Boolean,
    @SerializedName("enableAdvancedStyling")
    val enableAdvancedStyling: Boolean,
    @SerializedName("showWelcomeScreen")
    val showWelcomeScreen: Boolean?,
    @SerializedName("showWelcomeScreenVideo")
    val showWelcomeScreenVideo: Boolean?,
    @SerializedName("welcomeVideo")
    val welcomeVideo: ServerWelcomeVideoConfig?,
    @SerializedName("welcomeVideoFullWidth")
    val welcomeVideoFullWidth: Boolean?,
    @SerializedName("welcomeVideoCornerRadiusDp")
    val welcomeVideoCornerRadiusDp: Int?,
    @SerializedName("maxVideoDuration")
    val maxVideoDuration: Int,
    @SerializedName("supportedVideoFormats")
    val supportedVideoFormats: List<String>,
    @SerializedName("showCrownInEmptyState")
    val showCrownInEmptyState: Boolean,
    @SerializedName("enableDebugMenu")
    val enableDebugMenu: Boolean,
    @SerializedName("enforceSubtitleBounds")
    val enforceSubtitleBounds: Boolean,
    @SerializedName("showExportUpgradeModal")
    val showExportUpgradeModal: Boolean?,
    @SerializedName("exportUpgradeModalTitle")
    val exportUpgradeModalTitle: String?,
    @SerializedName("exportUpgradeModalDescription")
    val exportUpgradeModalDescription: String?,
    @SerializedName("enableTranslation")
    val enableTranslation: Boolean?,
    @SerializedName("showHelpIcon")
    val showHelpIcon: Boolean?,
)
