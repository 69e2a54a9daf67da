/*
 * Builds the lazily created values for SecureSubscriptionStorage, with variant choosing which one.
 * Variant 0 returns a device ID string, and any other value returns a SharedPreferences instance.
 * The return type is Any, so the caller must cast the result.
 */
package app.ui2

import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import io.sentry.Sentry

/**
 * Lazy values of SecureSubscriptionStorage: the device ID (variant 0) or the preferences
 */
class SubscriptionStorageLazy(
    val storage: SecureSubscriptionStorage,
    val variant: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (variant) {

            0 -> {
                val context = this.storage.context

                // Try to retrieve stored ID
                val existingId = try {
                    this.storage.prefs.getString("device_binding_id", null)
                } catch (e: Exception) {
                    null
                }

                // A stored ID wins, and this code does not write a generated ID back to prefs.
                val id = existingId
                    ?.also { Log.d("SecureSubscriptionStorage", "Using stored device ID") }
                    ?: run {
                        Log.d("SecureSubscriptionStorage", "Generating new device ID")

                        // Generate device-bound ID using ANDROID_ID + package + version
                        val androidId = Settings.Secure.getString(
                            context.contentResolver,
                            Settings.Secure.ANDROID_ID
                        )

                        // If the package lookup fails, versionCode falls back to 1.
                        val packageInfo = try {
                            context.packageManager.getPackageInfo(context.packageName, 0)
                        } catch (e: Exception) {
                            null
                        }

                        val versionCode = packageInfo?.versionCode ?: 1
                        // For a package named pkg at version 5, packageData is "pkg:5" and
                        // idSource is the ANDROID_ID followed by ":pkg:5".
                        val packageData = "${context.packageName}:$versionCode"

                        val idSource = "$androidId:$packageData"
                        // Keeps at most the first 32 characters of the hash.
                        SecureSubscriptionStorage.hash(idSource).take(32)
                    }

                return id
            }

            else -> {
                return try {
                    // Keys are encrypted with AES256_SIV and values with AES256_GCM.
                    EncryptedSharedPreferences.create(this.storage.context, "secure_subscription_prefs", this.storage.masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                } catch (e: Exception) {
                    Log.e(
                        "SecureSubscriptionStorage",
                        "Failed to create encrypted preferences, falling back to regular prefs",
                        e
                    )
                    Sentry.captureException(e)
                    // On failure the error is logged and sent to Sentry, and a plain preferences
                    // file under a different name is returned. Values saved in the encrypted file
                    // are not visible there.
                    this.storage.context.getSharedPreferences(
                        "secure_subscription_prefs_fallback",
                        Context.MODE_PRIVATE
                    )
                }

            }

        }
    }

}
