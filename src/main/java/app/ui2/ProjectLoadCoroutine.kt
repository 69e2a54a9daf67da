package app.ui2

import android.net.Uri
import android.widget.Toast
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.R
import dorvaren.app.TextOverlayView
import dorvaren.app.TimelineView
import dorvaren.app.VideoEditorActivity

/**
 * Restores a saved project into the editor. A null load result or any exception shows a toast and
 * finishes the activity, so the editor is never left running without a project.
 */
internal suspend fun loadProjectInto(
    activity: VideoEditorActivity,
    projectId: String,
) {
    try {
        val data = activity.projectRepository.loadProject(projectId)
        if (data != null) {
            val (project, subtitles, trackStates, trackLabels, primaryLanguage) = data
            // A blank saved language counts as absent, so it neither replaces
            // sourceLanguage nor relabels track 0.
            val cleanedPrimaryLanguage = if (primaryLanguage.isNotBlank()) {
                primaryLanguage
            } else {
                null
            }
            
            // Set current project and video URI
            activity.currentProject = project
            val videoUri = Uri.parse(project.videoUri)
            activity.videoUri = videoUri
            
            // Load video
            activity.loadVideo(videoUri!!)
            
            // Update subtitles in UI
            val textOverlayView = activity.findViewById<TextOverlayView>(R.id.textOverlayView)
            textOverlayView.setSubtitleItems(subtitles)
            
            // Restore track labels and primary language
            val timelineView: TimelineView? = activity.findViewById(R.id.timelineView)
            // Saved labels go on first, so when a primary language exists, its label on track 0
            // replaces the saved label for that track.
            if (trackLabels.isNotEmpty() && timelineView != null) {
                timelineView.setTrackLabels(trackLabels)
            }
            
            if (!cleanedPrimaryLanguage.isNullOrBlank()) {
                // This will restore the transcription language from the saved project
                activity.sourceLanguage = cleanedPrimaryLanguage
                timelineView?.setTrackLabel(0, cleanedPrimaryLanguage)
            }
            
            // Restore track enabled/disabled states
            if (trackStates.isNotEmpty()) {
                timelineView?.setTrackStates(trackStates)
                textOverlayView.setTrackEnabledStates(trackStates)
            } else {
                // If no saved states and some subtitles sit on extra tracks, enable all tracks
                val hasSubtitlesOnTracks = subtitles.any { it.track > 0 }
                // With no saved states, tracks are enabled only when a subtitle sits above track
                // 0. The overlay copies the timeline's map, or gets an empty map when there is no
                // timeline.
                if (hasSubtitlesOnTracks) {
                    timelineView?.enableAllTracks()
                    textOverlayView.setTrackEnabledStates(
                        timelineView?.getEnabledTrackMap() ?: emptyMap()
                    )
                }
            }
            
            // Refresh the player if it exists
            activity.player?.run {
                // refreshPlayer is called only when a player already exists.
                activity.refreshEditor()
            }
            
            // Runs after subtitles, labels and track states are all applied, so the track views
            // reflect the restored project.
            activity.refreshTrackViews()
            
            // Save as current project
            activity.projectRepository.prefs.edit().putString("current_project_id", projectId).apply()
        } else {
            // Failed to load project
            Toast.makeText(activity, "Failed to load project", Toast.LENGTH_SHORT).show()
            activity.finish()
        }
    } catch (e: Exception) {
        SentryLogcatAdapter.e("VideoEditor", "Error loading project", e)
        Toast.makeText(activity, "Error loading project: ${e.message}", Toast.LENGTH_SHORT).show()
        // Any failure here, such as an unparsable URI or a failed view lookup, also closes the
        // editor.
        activity.finish()
    }
}
