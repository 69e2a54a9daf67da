/*
 * Saves subtitles by updating the open project or, when none is open, creating one for the video
 * URI. An update refreshes updatedAt and subtitleCount and stores subtitles, track data and
 * language as Gson JSON in preferences per project. Creation builds the project from the URI,
 * player duration and timeline tracks.
 */
package app.ui2

import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import dorvaren.app.TimelineView
import dorvaren.app.VideoEditorActivity
import dorvaren.app.R
import dorvaren.app.SubtitleItem

/**
 * Saves the subtitles to the current project, or creates a new project for
 * [videoUri] when none is open.
 */
suspend fun projectCreationJob(
    activity: VideoEditorActivity,
    subtitles: List<SubtitleItem>,
    videoUri: Uri,
) {
    // Any exception from the repository, view lookups or JSON is logged and shown as a toast, not
    // rethrown.
    try {
        val existing = activity.currentProject
        if (existing != null) {
            val updated = existing.copy(
                updatedAt = System.currentTimeMillis(),
                subtitleCount = subtitles.size,
            )
            activity.projectRepository.updateProject(updated)

            val timelineView = activity.findViewById<TimelineView>(R.id.timelineView)
            // Without a timeline view the track data falls back to empty maps, so the metadata
            // still saves.
            val trackMap = timelineView?.enabledTrackMap ?: emptyMap()
            val trackLabels = timelineView?.trackLabels ?: emptyMap()
            // A null source language is stored as an empty string.
            val meta = mapOf(
                "subtitles" to subtitles,
                "trackStates" to trackMap,
                "trackLabels" to trackLabels,
                "primaryLanguage" to (activity.sourceLanguage ?: ""),
            )
            val metaJson = Gson().toJson(meta)
            val projectId = updated.id
            // apply() writes to disk in the background, so this coroutine does not wait.
            activity.projectRepository.prefs.edit().putString("project_meta_$projectId", metaJson).apply()
            return
        }

        val projectName = activity.getProjectNameFromUri(videoUri)
        // Duration is 0 when there is no player.
        val duration = activity.player?.duration ?: 0L
        Log.d("VideoEditor", "Creating project with name: '$projectName'")
        Log.d("VideoEditor", "Video URI: $videoUri")
        Log.d("VideoEditor", "Video path: ${videoUri.path}")

        val timelineView = activity.findViewById<TimelineView>(R.id.timelineView)
        val trackMap = timelineView?.enabledTrackMap ?: emptyMap()

        val repo = activity.projectRepository
        val projectId = repo.createProject(
            projectName,
            videoUri.path ?: "",
            videoUri.toString(),
            duration,
            subtitles,
            trackMap,
            timelineView!!.trackLabels,
            activity.sourceLanguage,
        )
        // currentProject is reread from the repository by the new id, which is also saved as
        // current_project_id.
        activity.currentProject = repo.findProject(projectId)
        repo.prefs.edit().putString("current_project_id", projectId).apply()

        Toast.makeText(activity, "Project created and saved", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Log.e("VideoEditor", "Error saving project", e)
        Toast.makeText(
            activity,
            "Error saving project: ${e.message}",
            Toast.LENGTH_SHORT,
        ).show()
    }
}

private val TimelineView.enabledTrackMap: Map<Int, Boolean> get() = getEnabledTrackMap()
private val TimelineView.trackLabels: Map<Int, String> get() = getTrackLabels()
