/*
 * Keeps a checksummed video count. setVideosUsed writes the count, a timestamp and a SHA-256
 * checksum of both plus deviceId in one edit. getVideosUsed recomputes that checksum before it
 * returns the count and wipes the subscription keys when the two disagree. prefs and deviceId come
 * from SubscriptionStorageLazy and are built once, on first use.
 */
package app.ui2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.MasterKey
import java.security.MessageDigest

/**
 * Subscription data kept in encrypted preferences: the video count of the current cycle, the cycle
 * start and the tier. The count is stored with a checksum over the count, the time it was
 * validated and the device-bound id, so an edited count shows up in isDataIntact.
 */
class SecureSubscriptionStorage(val context: Context) {

    val masterKey: MasterKey by lazy {
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    }

    val prefs: SharedPreferences by lazy { SubscriptionStorageLazy(this, 1).invoke() as SharedPreferences }

    private val deviceId: String by lazy { SubscriptionStorageLazy(this, 0).invoke() as String }

    companion object {
        /** SHA-256 of the text, as lowercase hex. */
        fun hash(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("", transform = HexByteFormatter)
    }

    /**
     * For count 3 validated at time T, the hashed text is 3:T: followed by deviceId, so changing
     * any part changes the checksum.
     */
    fun computeChecksum(count: Int, time: Long): String = hash("$count:$time:$deviceId")

    /**
     * True when no count is stored yet, or when the stored checksum matches the stored count. The
     * three values are read from one snapshot, so a write made meanwhile can't mix old and new.
     */
    fun isDataIntact(): Boolean {
        val values = prefs.all
        // With no checksum stored, the data counts as intact only if no count exists either, so a
        // count written any other way than setVideosUsed fails.
        val checksum = values["data_checksum"] as String? ?: return !values.containsKey("encrypted_video_count")
        val validationTime = values["last_validation_timestamp"] as Long? ?: 0L
        // A stored checksum whose count was removed is compared as if the count were 0.
        return checksum == computeChecksum(values["encrypted_video_count"] as Int? ?: 0, validationTime)
    }

    /** Binds the storage to this device on first use and reports a failed integrity check. */
    fun checkSecurity(): SecurityCheckResult {
        val issues = mutableListOf<String>()
        if (!isDataIntact()) issues.add("Subscription data checksum mismatch")
        // The binding is written once and never overwritten. apply saves it asynchronously, and
        // only after the integrity check above has run.
        if (prefs.getString("device_binding_id", null) == null) {
            prefs.edit().putString("device_binding_id", deviceId).apply()
        }
        return SecurityCheckResult(issues.isEmpty(), issues)
    }

    /** The stored count; data that fails the integrity check is cleared and counts as 0. */
    fun getVideosUsed(): Int {
        if (!isDataIntact()) {
            Log.w("SecureSubscriptionStorage", "Resetting all subscription data due to tampering detection")
            // device_binding_id is not among the removed keys, so the binding survives a reset.
            // Afterwards neither the count nor the checksum exists, so the next check passes and
            // returns 0 without clearing again.
            prefs.edit()
                .remove("encrypted_video_count")
                .remove("encrypted_cycle_start")
                .remove("encrypted_subscription_tier")
                .remove("data_checksum")
                .remove("last_validation_timestamp")
                .apply()
            return 0
        }
        return prefs.getInt("encrypted_video_count", 0)
    }

    fun setVideosUsed(count: Int) {
        val validationTime = System.currentTimeMillis()
        // All three keys go in one edit, so a reader sees the count with its checksum. The
        // checksum uses the same validationTime that is stored.
        prefs.edit()
            .putInt("encrypted_video_count", count)
            .putLong("last_validation_timestamp", validationTime)
            .putString("data_checksum", computeChecksum(count, validationTime))
            .apply()
        Log.d("SecureSubscriptionStorage", "Video count stored securely: $count")
    }

    /**
     * Writes any key directly without touching the checksum, so isDataIntact does not cover values
     * stored this way.
     */
    fun setString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
