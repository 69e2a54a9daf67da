/*
 * Snapshot of app and device details with a fixed platform tag. The data class generates its
 * members only from constructor parameters, so hashCode and toString are written by hand to
 * include platform as well.
 */
package dorvaren.app.config

/**
 * Información completa del dispositivo y aplicación
 */
data class DeviceInfo(
    val appVersion: String,
    val appVersionCode: Int,
    val deviceModel: String,
    val androidVersion: String,
    val sdkVersion: Int,
    val screenDensity: Float,
    val screenWidth: Int,
    val screenHeight: Int,
    val locale: String,
    val timezone: String,
) {
    /**
     * Declared in the body, so the generated equals, copy and componentN functions ignore it; its
     * value is always "android".
     */
    val platform: String = "android"

    /**
     * Folds each field with the multiplier 31; ints are added as they are, and strings and the
     * Float use their own hashCode. Because platform is constant, objects that are equal still get
     * equal hashes.
     */
    override fun hashCode(): Int {
        var result = platform.hashCode()
        result = 31 * result + appVersion.hashCode()
        result = 31 * result + appVersionCode
        result = 31 * result + deviceModel.hashCode()
        result = 31 * result + androidVersion.hashCode()
        result = 31 * result + sdkVersion
        result = 31 * result + screenDensity.hashCode()
        result = 31 * result + screenWidth
        result = 31 * result + screenHeight
        result = 31 * result + locale.hashCode()
        result = 31 * result + timezone.hashCode()
        return result
    }

    override fun toString(): String =
        "DeviceInfo(platform=$platform, appVersion=$appVersion, appVersionCode=$appVersionCode, " +
            "deviceModel=$deviceModel, androidVersion=$androidVersion, sdkVersion=$sdkVersion, " +
            "screenDensity=$screenDensity, screenWidth=$screenWidth, screenHeight=$screenHeight, " +
            "locale=$locale, timezone=$timezone)"
}
