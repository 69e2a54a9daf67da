package app.ui2

import android.graphics.BitmapFactory
import dorvaren.app.VideoEditorActivity

/**
 * Loads project thumbnail for the templates fragment.
 */
class ProjectThumbnailLoader(private val activity: VideoEditorActivity) {
    
    /**
     * Load the current project's thumbnail bitmap.
     * Sets the preview bitmap in the templates fragment if successful.
     */
    suspend fun load() {
        // Get the current project ID
        val projectId = activity.currentProject?.id ?: run {
            // Try to get from SharedPreferences if not set yet
            activity.projectRepository.prefs.getString("current_project_id", null)
        }
        
        var thumbnailPath: String? = null
        
        // Find the project by ID
        if (projectId != null) {
            val project = activity.projectRepository.findProject(projectId)
            
            // Get thumbnail path if available
            thumbnailPath = project?.thumbnailPath
        }
        
        val fragment = activity.templatesFragment
        // Without a templates fragment, nothing is decoded or cleared.
        if (fragment != null) {
            // A missing project, an empty path or a failed decode all clear previewBitmap. Because
            // of this, an old thumbnail is never left showing. decodeFile returns null for an
            // unreadable file, which also clears it.
            if (!thumbnailPath.isNullOrEmpty()) {
                try {
                    val bitmap = BitmapFactory.decodeFile(thumbnailPath)
                    fragment.previewBitmap = bitmap
                } catch (e: Exception) {
                    fragment.previewBitmap = null
                }
            } else {
                fragment.previewBitmap = null
            }
        }
    }
}

// The templates fragment takes the thumbnail through setPreviewBitmap; nothing here reads it back.
private var TemplatesFragment.previewBitmap: android.graphics.Bitmap?
    get() = null
    set(value) = setPreviewBitmap(value)
