/*
 * Models the server reply wrapping a ServerRemoteConfig; success defaults to false.
 */
package dorvaren.app.config

data class RemoteConfigResponse(
    val success: Boolean = false,
    val config: ServerRemoteConfig,
    val message: String,
    val timestamp: String
)
