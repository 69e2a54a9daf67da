/*
 * Handles video editor dialog buttons, with kind choosing the action: 0 and 2 confirm the
 * activity's pending action, 1 deletes the selected subtitle, 3 finishes the activity, and any
 * other value opens a gallery app. The delete branch removes the item by id from the overlay's
 * subtitle manager, fixes the selection, redraws, resets the style panel and closes the layer
 * panel. The gallery branch tries four gallery activities by component name, then any app in the
 * gallery category, then a view of the video media store, and shows a toast if all of these fail.
 */
package app.ui2

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.Toast

import dorvaren.app.R
import dorvaren.app.SubtitleItem
import dorvaren.app.TextOverlayView
import dorvaren.app.VideoEditorActivity

class DialogClickListener(val activity: VideoEditorActivity, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                activity.confirmPendingAction()
            }
            1 -> {
                val editor = activity.findViewById<TextOverlayView>(R.id.textOverlayView)
                // With nothing selected, this branch only dismisses the dialog.
                val selected = editor.selectedSubtitleItem
                if (selected != null) {
                    val selectedId = selected.id
                    val list = editor.subtitleManager
                    // removeAll returns true only if at least one item matched the id, so the
                    // selection reset and the list notification run only after an actual removal.
                    if (list.items.removeAll { it.id == selectedId }) {
                        // The manager keeps its own selection apart from the overlay's. It is
                        // cleared, and its listener is told null, only if it pointed at the
                        // deleted item.
                        if (list.selectedSubtitle?.id == selectedId) {
                            list.selectedSubtitle = null
                            val callback = list.selectionChangeListener
                            if (callback != null) {
                                callback.invoke(null)
                            }
                        }
                        list.notifyListChanged()
                    }
                    editor.invalidate()
                    val fragment = activity.supportFragmentManager.findFragmentById(R.id.layerControlFragmentContainer)
                    val style = fragment as? TextStyleFragment
                    if (style != null) {
                        // The style fragment is rebound to a new blank SubtitleItem so it stops
                        // showing the deleted one. This happens only if the container currently
                        // holds a TextStyleFragment.
                        style.bindSubtitle(SubtitleItem())
                    }
                    if (activity.findViewById<View>(R.id.layerControlPanelContainer).visibility == View.VISIBLE) {
                        // toggleLayerPanel is called only while the panel is visible, so here it
                        // always closes the panel.
                        activity.toggleLayerPanel()
                    }
                }
                // Only this branch dismisses the dialog itself.
                dialog.dismiss()
            }
            2 -> {
                activity.confirmPendingAction()
            }
            3 -> {
                activity.finish()
            }
            else -> {
                try {
                    val intents = listOf(
                        Intent().apply {
                            setClassName("com.google.android.apps.photos", "com.google.android.apps.photos.home.HomeActivity")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        },
                        Intent().apply {
                            setClassName("com.sec.android.gallery3d", "com.sec.android.gallery3d.app.GalleryActivity")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        },
                        Intent().apply {
                            setClassName("com.oneplus.gallery", "com.oneplus.gallery.main.MainActivity")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        },
                        Intent().apply {
                            setClassName("com.miui.gallery", "com.miui.gallery.activity.HomePageActivity")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    )
                    var found = false
                    val iterator = intents.iterator()
                    while (iterator.hasNext()) {
                        val intent = iterator.next()
                        // After the first launch succeeds, the loop keeps running but skips the
                        // remaining intents.
                        if (found) {
                            continue
                        }
                        try {
                            activity.startActivity(intent)
                            // This is set only when startActivity does not throw. An
                            // ActivityNotFoundException moves on to the next intent, and any other
                            // exception reaches the outer catch and its toast.
                            found = true
                        } catch (_: ActivityNotFoundException) {
                        }
                    }
                    if (!found) {
                        val appIntent = Intent(Intent.ACTION_MAIN).apply {
                            addCategory(Intent.CATEGORY_APP_GALLERY)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        try {
                            activity.startActivity(appIntent)
                        } catch (_: ActivityNotFoundException) {
                            // Last fallback. If this also throws, the outer catch shows the toast.
                            val viewIntent = Intent(Intent.ACTION_VIEW)
                            viewIntent.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(viewIntent)
                        }
                    }
                } catch (_: Exception) {
                    Toast.makeText(activity, "Could not open gallery", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
