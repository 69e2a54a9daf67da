/*
 * Collects app, device, display, locale and timezone details into one DeviceInfo. Package info
 * comes first, then display metrics from WindowManager, then Build fields and the defaults of
 * Locale and TimeZone. When WindowManager is null or a metrics call throws, density is set to 1.0
 * and the size to 1080x1920, so collection can go on.
 */
package dorvaren.app.config

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import io.sentry.android.core.SentryLogcatAdapter
import java.util.Locale
import java.util.TimeZone

/**
 * Proveedor para recolectar información del dispositivo
 */
class DeviceInfoProvider(
    private val context: Context,
) {
    /**
     * Recolecta información completa del dispositivo
     */
    fun collectDeviceInfo(): DeviceInfo {
        // Sits outside the try, so a failure to look up this app's own package reaches the caller
        // instead of falling back to defaults.
        val packageInfo =
            context.packageManager.getPackageInfo(
                context.packageName,
                0,
            )
        // Every branch below either fills this from the display or sets the fallback density and
        // size, except the null-display case noted below.
        val metrics = DisplayMetrics()

        try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?

            if (windowManager != null) {
                // On API 30 and up, getRealMetrics reports the full display size, including system
                // decoration areas; below that, getMetrics is used, so the same screen can report
                // a different width and height.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    try {
                        // A null defaultDisplay skips the call without throwing, so metrics keeps
                        // the values it had when constructed rather than the fallback values.
                        @Suppress("DEPRECATION")
                        windowManager.defaultDisplay?.getRealMetrics(metrics)
                    } catch (e: Exception) {
                        // Fallback a valores por defecto si no se puede obtener métricas reales
                        metrics.density = 1.0f
                        metrics.widthPixels = 1080
                        metrics.heightPixels = 1920
                    }
                } else {
                    @Suppress("DEPRECATION")
                    windowManager.defaultDisplay.getMetrics(metrics)
                }
            } else {
                // Valores por defecto si windowManager es null
                metrics.density = 1.0f
                metrics.widthPixels = 1080
                metrics.heightPixels = 1920
            }
        } catch (e: Exception) {
            // Logs a warning through SentryLogcatAdapter, then falls back to the default metrics
            // so that collectDeviceInfo still returns.
            SentryLogcatAdapter.w(
                "DeviceInfoProvider",
                "Could not get display metrics: ${e.message}",
            )
            // Valores por defecto
            metrics.density = 1.0f
            metrics.widthPixels = 1080
            metrics.heightPixels = 1920
        }

        // A null versionName becomes "1.0".
        return DeviceInfo(
            appVersion = packageInfo.versionName ?: "1.0",
            appVersionCode =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    // longVersionCode holds versionCodeMajor in the high 32 bits and versionCode
                    // in the low 32; toInt() keeps only the low part, so major 1 with code 5
                    // yields 5.
                    packageInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode
                },
            deviceModel = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}",
            androidVersion = android.os.Build.VERSION.RELEASE,
            sdkVersion = android.os.Build.VERSION.SDK_INT,
            screenDensity = metrics.density,
            screenWidth = metrics.widthPixels,
            screenHeight = metrics.heightPixels,
            locale = Locale.getDefault().toString(),
            timezone = TimeZone.getDefault().id,
        )
    }
}
