/*
 * Serves the main activity as both a picker result callback and a toolbar menu listener, with mode
 * choosing how a picked URI is handled. In mode 0 it first tries to keep read access to the URI
 * across restarts; then both modes hand the URI to the activity on its lifecycle scope. Menu
 * clicks either open a mail composer or open the subscription options.
 */
package app.ui2

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dorvaren.app.MainActivity
import dorvaren.app.R
import kotlinx.coroutines.launch

internal class MainActivityHandler(private val activity: MainActivity, private val mode: Int) :
    ActivityResultCallback<Uri?>, Toolbar.OnMenuItemClickListener {

    override fun onActivityResult(data: Uri?) {
        val uri = data
        when (mode) {
            0 -> {
                // A null URI means the picker closed without a choice, so nothing is processed.
                if (uri != null) {
                    try {
                        val cr: ContentResolver = activity.getContentResolver()
                        val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        // If the permission cannot be persisted, the SecurityException is
                        // swallowed and the URI is still processed with whatever access the
                        // current grant gives.
                        cr.takePersistableUriPermission(uri, takeFlags)
                    } catch (e2: SecurityException) { }
                    // Launching on lifecycleScope ties processing to the activity, so it is
                    // cancelled if the activity is destroyed.
                    activity.lifecycleScope.launch { activity.processSelectedUri(uri) }
                }
            }
            else -> {
                if (uri != null) {
                    activity.lifecycleScope.launch { activity.processSelectedUri(uri) }
                }
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        var handled: Boolean = false
        val id: Int = item.getItemId()

        if (id == R.id.action_help) {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:support@app.example")
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No mail app installed: show the address instead
                MaterialAlertDialogBuilder(activity)
                    .setTitle("Contact Support")
                    .setMessage("Please email us at:\nsupport@app.example")
                    .setPositiveButton("OK", null)
                    .show()
            }
            // The click counts as handled whether the mail app opened or the fallback dialog was
            // shown.
            handled = true
        } else {
            if (id == R.id.action_premium) {
                activity.subscriptionManager.openSubscriptionOptions(activity)
                handled = true
            }
        }
        // Only the help and premium items report the click as handled; any other id returns false.
        return handled
    }
}
