package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * Unlike the other fields, endpoint has no SerializedName annotation. The token, xRequestResponse and
 * translationEndpoint fields are nullable.
 */
data class TranscriptionConfig(
    val endpoint: String,
    @field:SerializedName("defaultLanguage") val defaultLanguage: String,
    @field:SerializedName("maxWordsPerLine") val maxWordsPerLine: Int,
    @field:SerializedName("supportedLanguages") val supportedLanguages: List<String>,
    @field:SerializedName("languageNames") val languageNames: Map<String, String>,
    @field:SerializedName("cloudflareApiToken") val cloudflareApiToken: String?,
    @field:SerializedName("xRequestResponse") val xRequestResponse: String?,
    @field:SerializedName("translationEndpoint") val translationEndpoint: String?
)
