package dorvaren.app.lambdas

import androidx.compose.runtime.MutableState as a0_2
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.toSize
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.widget.Toast
import app.ui2.SubscriptionManager as BillingManager
import dorvaren.app.VideoEditorActivity
import dorvaren.app.WelcomeActivity
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import app.dispatch.MultiTaskRunnable

@Suppress("UNCHECKED_CAST")
class DispatchLambda(
    @JvmField val kind: Int,
    @JvmField val captured: Any?,
    @JvmField val captured2: Any?,
) : Lambda<Any?>(0), () -> Any? {

    /**
     * Selects the body by kind; each kind reads captured and captured2 as the types it expects, so
     * a wrong pairing fails with a ClassCastException.
     */
    override fun invoke(): Any? = when (kind) {

        5 -> {
            var found = captured as Rect?
            if (found == null) {
                val coordinates = captured2 as LayoutCoordinates
                // A captured value wins. Otherwise one is derived from coordinates only when n()
                // is true, else null.
                found = if (coordinates.isAttached) Rect(Offset.Zero, coordinates.size.toSize()) else null
            }
            found
        }

        10 -> {
            val sharedPreferences: SharedPreferences =
                (captured as Context).getSharedPreferences(captured2 as String, Context.MODE_PRIVATE)
            sharedPreferences
        }

        20 -> {
            (captured2 as a0_2<Any?>).value = false
            (captured as () -> Any?).invoke()
            Unit
        }
        21 -> {
            (captured as a0_2<Any?>).value = false
            (captured2 as a0_2<Any?>).value = true
            Unit
        }
        22 -> {
            (captured2 as a0_2<Any?>).value = true
            (captured as BillingManager).onPaywallCancelled()
            Unit
        }
        23 -> {
            Log.d("VideoEditor", "Export cancelled by user")
            (captured as Ref.BooleanRef).element = true
            val activity = captured2 as VideoEditorActivity
            val exporter = activity.videoExporter
            if (exporter != null) {
                exporter.transformer?.cancel()
                exporter.transformer = null
            }
            activity.stopProgressUpdates()
            activity.exportProgressDialog?.dismiss()
            VideoEditorActivity.resetExportState(activity)
            Toast.makeText(activity, "Export cancelled", Toast.LENGTH_SHORT).show()
            Unit
        }
        24 -> {
            Log.d(
                "VideoEditor",
                "Debug summary dismissed, showing normal completion flow"
            )
            val exportedVideoUri = (captured2 as Ref.ObjectRef<Any?>).element as Uri?
            val videoUriString = exportedVideoUri?.toString() ?: "No video URI available"
            VideoEditorActivity.showExportCompletion(captured as VideoEditorActivity, videoUriString)
            Unit
        }
        25 -> {
            val activity = captured as WelcomeActivity
            // Posts kind 26 with the captured string after 250 ms.
            activity.tvWelcomeTitle.postDelayed(
                MultiTaskRunnable(26, activity, captured2 as String), 250L,
            )
            Unit
        }

        else -> {
            Unit
        }
    }
}
