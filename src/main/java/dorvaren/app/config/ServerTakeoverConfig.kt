package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * Server takeover configuration.
 */
data class ServerTakeoverConfig(
    @SerializedName("isEnabled")
    val isEnabled: Boolean? = null,
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("actionButtonText")
    val actionButtonText: String? = null,
    @SerializedName("cancelButtonText")
    val cancelButtonText: String? = null,
    @SerializedName("actionURL")
    val actionURL: String? = null,
    @SerializedName("backgroundColor")
    val backgroundColor: String? = null,
    @SerializedName("textColor")
    val textColor: String? = null,
    @SerializedName("buttonColor")
    val buttonColor: String? = null,
    @SerializedName("dismissible")
    val dismissible: Boolean? = null,
    @SerializedName("forceUpgrade")
    val forceUpgrade: Boolean? = null,
)
