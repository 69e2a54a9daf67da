/*
 * Keeps each project's record in the DAO and its extra editor data (subtitles, track states, track
 * labels, primary language) as JSON in SharedPreferences under "project_meta_" plus the project
 * id. createProject saves the record first, then tries to add a thumbnail, then writes the
 * metadata. loadProject reads both back, falling back to empty values when the metadata is missing
 * or unreadable. deleteProject removes both stores together.
 */
package app.ui2

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.google.gson.Gson
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.SubtitleItem
import dorvaren.app.WordWithTiming
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class ProjectRepository(
    val dao: ProjectDao,
    val prefs: SharedPreferences,
    private val context: Context
) {
    /**
     * Returns the project's own id rather than anything produced by the upsert.
     */
    suspend fun saveProject(project: Project): String = dao.upsert(project).let { project.id }

    suspend fun updateProject(project: Project) {
        dao.update(project)
    }

    suspend fun findProject(id: String): Project? = dao.findById(id)

    suspend fun createProject(
        name: String,
        videoPath: String,
        videoUri: String,
        durationMs: Long,
        initialSubtitles: List<SubtitleItem>,
        initialTracks: Map<Int, Boolean>,
        initialTrackLabels: Map<Int, String>,
        primaryLanguage: String?
    ): String {
        // This id becomes the record key, the thumbnail argument and the suffix of the metadata
        // key.
        val id = UUID.randomUUID().toString()
        val project = Project(
            id = id,
            name = name,
            videoPath = videoPath,
            videoUri = videoUri,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            duration = durationMs,
            subtitleCount = 0,
            thumbnailPath = null
        )
        // subtitleCount comes from the initial list size; for example, three initial subtitles
        // give a count of 3.
        val projectWithSubs = project.copy(
            updatedAt = System.currentTimeMillis(),
            subtitleCount = initialSubtitles.size
        )
        // The record is saved before the thumbnail attempt, so a thumbnail failure still leaves a
        // saved project.
        saveProject(projectWithSubs)

        // Generate thumbnail
        try {
            val uri = Uri.parse(videoUri)
            // Generation runs on the IO dispatcher. A null path leaves thumbnailPath null, and an
            // exception is only logged, so the id is still returned.
            val thumbPath = withContext(Dispatchers.IO) {
                ThumbnailGenerator.generateVideoThumbnail(context, uri, 1_000_000L, id)
            }
            if (thumbPath != null) {
                updateProject(projectWithSubs.copy(thumbnailPath = thumbPath, updatedAt = System.currentTimeMillis()))
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ProjectRepository", "Failed to generate thumbnail", e)
        }

        // The entry is written only when some value is present. Empty lists and maps with a
        // primary language of "  " write nothing, and loadProject then returns empty defaults.
        if (initialSubtitles.isNotEmpty() || initialTracks.isNotEmpty() || initialTrackLabels.isNotEmpty() || primaryLanguage?.isNotBlank() == true) {
            val meta = mapOf(
                "subtitles" to initialSubtitles,
                "trackStates" to initialTracks,
                "trackLabels" to initialTrackLabels,
                "primaryLanguage" to (primaryLanguage ?: "")
            )
            val json = Gson().toJson(meta)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit().putString("project_meta_$id", json).apply()
        }
        return id
    }

    /**
     * Returns true only when a path was produced and the record updated. It returns false for an
     * unknown id, a null path or an exception.
     */
    suspend fun regenerateThumbnail(projectId: String): Boolean {
        val project = findProject(projectId) ?: return false
        try {
            val uri = Uri.parse(project.videoUri)
            val thumbPath = withContext(Dispatchers.IO) {
                ThumbnailGenerator.generateVideoThumbnail(context, uri, 1_000_000L, projectId)
            }
            if (thumbPath != null) {
                updateProject(project.copy(thumbnailPath = thumbPath, updatedAt = System.currentTimeMillis()))
                return true
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ProjectRepository", "Failed to generate thumbnail for existing project", e)
        }
        return false
    }

    suspend fun loadProject(projectId: String): ProjectLoadResult? {
        val project = findProject(projectId) ?: return null
        val meta = prefs.getString("project_meta_$projectId", null)
        var subs: List<SubtitleItem> = emptyList()
        var trackStates: Map<Int, Boolean> = emptyMap()
        var trackLabels: Map<Int, String> = emptyMap()
        var primaryLanguage = ""
        if (meta != null) {
            try {
                // The entry is parsed as a generic map, then each section is re-serialized and
                // parsed into its typed form, because Gson leaves nested values untyped in a
                // generic map.
                val parsed = Gson().fromJson<Map<String, Any>>(meta, StringMapType().type)
                // Only a map that has a "subtitles" key is read section by section; otherwise the
                // whole entry is parsed as a subtitle list.
                if (parsed?.containsKey("subtitles") == true) {
                    val subtitlesRaw = Gson().toJson(parsed["subtitles"])
                    subs = (Gson().fromJson<List<SubtitleItem>>(subtitlesRaw, SubtitleItemsType().type) ?: emptyList()).validSubtitles()
                    val trackRaw = Gson().toJson(parsed["trackStates"])
                    trackStates = Gson().fromJson<Map<Int, Boolean>>(trackRaw, IntBooleanMapType().type) ?: emptyMap()
                    val labelRaw = Gson().toJson(parsed["trackLabels"])
                    trackLabels = Gson().fromJson<Map<Int, String>>(labelRaw, IntStringMapType().type) ?: emptyMap()
                    // A missing or non-string value gives "".
                    primaryLanguage = parsed["primaryLanguage"] as? String ?: ""
                } else {
                    // Entry holds only the subtitle list
                    subs = (Gson().fromJson<List<SubtitleItem>>(meta, SubtitleListType().type) ?: emptyList()).validSubtitles()
                }
            } catch (_: Exception) { }
        }
        // A parse failure keeps any sections assigned before it and leaves the rest at their
        // defaults.
        return ProjectLoadResult(project, subs, trackStates, trackLabels, primaryLanguage)
    }

    suspend fun deleteProject(project: Project) {
        dao.delete(project)
        // The metadata entry is removed along with the record, so a new project with the same id
        // does not inherit it.
        prefs.edit().remove("project_meta_${project.id}").apply()
    }

    /**
     * Keeps only valid karaoke words for each subtitle and drops nulls and entries that fail
     * conversion.
     */
    private fun List<SubtitleItem>.validSubtitles(): List<SubtitleItem> = map { subtitle ->
        val validWords = subtitle.karaokeWords.filter { it != null }.mapNotNull { word ->
            try {
                if (word is WordWithTiming) {
                    word.takeIf { it.isValid }
                } else {
                    // Entries that are not WordWithTiming instances are re-read through JSON
                    val gson = Gson()
                    // A JSON round trip turns an untyped entry, such as a map left by Gson, into a
                    // WordWithTiming.
                    gson.fromJson(gson.toJson(word), WordWithTiming::class.java)?.takeIf { it.isValid }
                }
            } catch (_: Exception) {
                null
            }
        }
        // A karaoke subtitle whose words were all dropped becomes non-karaoke. For example,
        // isKaraoke true with words [null, invalid] yields an empty list and isKaraoke false.
        subtitle.copy(
            isKaraoke = subtitle.isKaraoke && validWords.isNotEmpty(),
            karaokeWords = validWords
        )
    }
}
