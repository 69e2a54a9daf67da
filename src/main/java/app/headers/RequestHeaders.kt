/*
 * Builds an ordered map of HTTP headers describing the app, device, locale and subscription, then
 * copies them onto an OkHttp request builder. Every buildHeaders call recomputes the values except
 * package info, which is read once; subscription lookups that fail fall back instead of throwing.
 */
package app.headers

import android.content.Context
import android.os.Build
import okhttp3.Request
import dagger.Lazy
import app.ui2.SubscriptionManager
import app.ui2.SubscriptionStatus
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

class RequestHeaders(
    val context: Context,
    val subscriptionManager: Lazy<*>,
) {

    val packageInfo by lazy {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }

    fun buildHeaders(): LinkedHashMap<String, String> {
        val appVersion = packageInfo.versionName ?: "1.0"
        // Android P and later expose the 64-bit long version code, while older releases only have
        // the deprecated int versionCode.
        val appBuild =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toString()
            else @Suppress("DEPRECATION") packageInfo.versionCode.toString()
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        val osVersion = Build.VERSION.RELEASE
        val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"
        val platform = "Android"
        // Any exception, including a failed cast, yields null, and the user ID header is then left
        // out of the map.
        val revenueCatUserId = try { (subscriptionManager.get() as SubscriptionManager).getUserId() } catch (e: Exception) { null }
        val userAgent = "$appName/$appVersion ($platform $osVersion; $deviceInfo)"
        // Falls back to "FREE" if the manager or its current state cannot be read as a
        // subscription status.
        val subscriptionTier = try {
            ((subscriptionManager.get() as SubscriptionManager).subscriptionState.value as SubscriptionStatus).tier.name
        } catch (e: Exception) {
            "FREE"
        }
        return linkedMapOf(
            "X-App-Name" to appName,
            "X-App-Bundle-ID" to context.packageName,
            "X-App-Version" to appVersion,
            "X-App-Build" to appBuild,
            "X-Platform" to platform.lowercase(),
            "X-OS-Version" to osVersion,
            "X-Locale" to Locale.getDefault().toString(),
            "X-Timezone" to TimeZone.getDefault().id,
            "User-Agent" to userAgent,
            "X-Subscription-Tier" to subscriptionTier,
        ).apply {
            // RevenueCat User ID (if available)
            revenueCatUserId?.let {
                put("X-RevenueCat-User-ID", it)
            }
        }
    }

    /**
     * addHeader appends without removing existing values, so headers already on the builder under
     * these names stay alongside the new ones.
     */
    fun addHeaders(builder: Request.Builder) {
        val headers = buildHeaders()
        for ((key, value) in headers) {
            builder.addHeader(key, value)
        }
    }
}
