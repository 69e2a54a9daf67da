/*
 * Gathers every configuration section, from API to AppLovin, into one immutable object.
 */
package dorvaren.app.config

data class RemoteConfig(
    val api: ApiConfig,
    val transcription: TranscriptionConfig,
    val features: FeatureConfig,
    val subscription: SubscriptionConfig,
    val takeover: TakeoverConfig,
    val appLovin: AppLovinConfig
)
