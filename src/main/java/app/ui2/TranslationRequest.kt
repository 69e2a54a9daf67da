package app.ui2

import com.google.gson.annotations.SerializedName

/**
 * Serializes as {"text": [...], "lang": "..."} for the translation request.
 */
data class TranslationRequest(
    @SerializedName("text") val text: List<String>,
    @SerializedName("lang") val lang: String
)
