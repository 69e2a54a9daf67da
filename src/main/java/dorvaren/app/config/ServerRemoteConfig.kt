package dorvaren.app.config

/**
 * Server-side remote configuration payload.
 * Maps to the top-level JSON object with 6 categories: api, transcription, features, subscription, takeover and appLovin.
 */
data class ServerRemoteConfig(
    val api: ApiConfig?,
    val transcription: TranscriptionConfig?,
    val features: ServerFeatureConfig?,
    val subscription: ServerSubscriptionConfig?,
    val takeover: ServerTakeoverConfig?,
    val appLovin: ServerAppLovinConfig?,
)
