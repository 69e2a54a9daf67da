/*
 * Retrofit generates the implementation. The relative path config resolves against its base URL,
 * and a non-success response throws from the suspending call.
 */
package dorvaren.app.config

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The remote-config endpoint: the device info goes up, the config comes back.
 */
interface ConfigApiService {
    @POST("config")
    suspend fun fetchConfig(@Body deviceInfo: DeviceInfo): RemoteConfigResponse
}
