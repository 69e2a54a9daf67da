package dorvaren.app.config

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Unlike the other fields, endpoint has no JsonName annotation. The token, xRequestResponse and
 * translationEndpoint fields are nullable.
 */
data class TranscriptionConfig(
    val endpoint: String,
    @field:JsonName("defaultLanguage") val defaultLanguage: String,
    @field:JsonName("maxWordsPerLine") val maxWordsPerLine: Int,
    @field:JsonName("supportedLanguages") val supportedLanguages: List<String>,
    @field:JsonName("languageNames") val languageNames: Map<String, String>,
    @field:JsonName("cloudflareApiToken") val cloudflareApiToken: String?,
    @field:JsonName("xRequestResponse") val xRequestResponse: String?,
    @field:JsonName("translationEndpoint") val translationEndpoint: String?
)
