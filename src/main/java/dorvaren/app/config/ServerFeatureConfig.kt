package dorvaren.app.config

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Unlike the other config classes, no field here has a default, so every argument must be given,
 * even the nullable ones. Full width and corner radius can arrive both here and inside
 * welcomeVideo; this class doesn't pick between them.
 */
data class ServerFeatureConfig(
    @JsonName("enableKaraoke")
    val enableKaraoke: Boolean,
    @JsonName("enableAdvancedStyling")
    val enableAdvancedStyling: Boolean,
    @JsonName("showWelcomeScreen")
    val showWelcomeScreen: Boolean?,
    @JsonName("showWelcomeScreenVideo")
    val showWelcomeScreenVideo: Boolean?,
    @JsonName("welcomeVideo")
    val welcomeVideo: ServerWelcomeVideoConfig?,
    @JsonName("welcomeVideoFullWidth")
    val welcomeVideoFullWidth: Boolean?,
    @JsonName("welcomeVideoCornerRadiusDp")
    val welcomeVideoCornerRadiusDp: Int?,
    @JsonName("maxVideoDuration")
    val maxVideoDuration: Int,
    @JsonName("supportedVideoFormats")
    val supportedVideoFormats: List<String>,
    @JsonName("showCrownInEmptyState")
    val showCrownInEmptyState: Boolean,
    @JsonName("enableDebugMenu")
    val enableDebugMenu: Boolean,
    @JsonName("enforceSubtitleBounds")
    val enforceSubtitleBounds: Boolean,
    @JsonName("showExportUpgradeModal")
    val showExportUpgradeModal: Boolean?,
    @JsonName("exportUpgradeModalTitle")
    val exportUpgradeModalTitle: String?,
    @JsonName("exportUpgradeModalDescription")
    val exportUpgradeModalDescription: String?,
    @JsonName("enableTranslation")
    val enableTranslation: Boolean?,
    @JsonName("showHelpIcon")
    val showHelpIcon: Boolean?,
)
