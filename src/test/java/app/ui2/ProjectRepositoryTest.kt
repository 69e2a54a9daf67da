/*
 * Runs ProjectRepository against a real Room database and shared preferences. Each repository call
 * opens a new database handle under the same name and records it, so the After method closes every
 * handle. Closing the first handle and calling repository again acts as a restart. The first test
 * round-trips subtitles, karaoke words, track states, labels and language, then checks that
 * deletion removes both the row and its project_meta preference entry. The second covers updates,
 * list order, thumbnails taken from the frame at one second, and loading a row that has no meta
 * entry.
 */
package app.ui2

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dorvaren.app.AppDatabase
import dorvaren.app.SubtitleItem
import dorvaren.app.WordWithTiming
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProjectRepositoryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val opened = mutableListOf<AppDatabase>()

    // Built as the app's graph builds it (AppServiceFactory ids 9-11).
    private fun repository(): ProjectRepository {
        // Using the same name on every call lets a second call reopen what the first wrote;
        // fallbackToDestructiveMigration drops the data on a schema mismatch.
        val db = Room.databaseBuilder(ctx, AppDatabase::class.java, "dorvaren_database")
            .fallbackToDestructiveMigration().build()
        opened += db
        return ProjectRepository(db.projectDao(), ctx.getSharedPreferences("dorvaren_prefs", Context.MODE_PRIVATE), ctx)
    }

    @After
    fun close() = opened.forEach { it.close() }

    @Test
    fun projectWithSubtitlesAndTracksSurvivesARestartAndIsDeleted() = runBlocking {
        val karaoke = SubtitleItem(id = "s1", text = "hello world", startTimeMs = 0, endTimeMs = 2000, isKaraoke = true,
            karaokeWords = listOf(WordWithTiming("hello", 0, 900), WordWithTiming("", 900, 800)))
        val second = SubtitleItem(id = "s2", text = "bonjour", startTimeMs = 2000, endTimeMs = 3000, track = 1)
        val id = repository().createProject("clip.mp4", "/videos/clip.mp4", "content://videos/clip", 3000L,
            listOf(karaoke, second), mapOf(0 to true, 1 to false), mapOf(1 to "French"), "en")
        // Closing the first handle before reopening makes the reload read the stored data through
        // a new database instance.
        opened.removeAt(0).close()

        val restarted = repository()
        val loaded = restarted.loadProject(id)!!
        assertEquals("clip.mp4", loaded.project.name)
        assertEquals("content://videos/clip", loaded.project.videoUri)
        assertEquals(2, loaded.project.subtitleCount)
        assertEquals(listOf("s1", "s2"), loaded.subtitles.map { it.id })
        assertEquals(listOf("hello"), loaded.subtitles[0].karaokeWords.map { it.text })
        assertTrue(loaded.subtitles[0].isKaraoke)
        assertEquals(1, loaded.subtitles[1].track)
        assertEquals(mapOf(0 to true, 1 to false), loaded.trackStates)
        assertEquals(mapOf(1 to "French"), loaded.trackLabels)
        assertEquals("en", loaded.primaryLanguage)
        // The list flow's first emission holds the single saved project.
        assertEquals(listOf(id), restarted.dao.observeAllProjects().first().map { it.id })

        restarted.deleteProject(loaded.project)
        assertNull(restarted.loadProject(id))
        // Track states, labels and language are kept in preferences under project_meta_ plus the
        // id, apart from the Room row, and deletion clears both.
        assertFalse(restarted.prefs.contains("project_meta_$id"))
        assertTrue(restarted.dao.observeAllProjects().first().isEmpty())
    }

    @Test
    fun updatesRowsListsNewestFirstMakesThumbnailsAndLoadsWithoutMeta() = runBlocking {
        val repo = repository()
        val old = Project("a", "old", "/a.mp4", "content://a", null, 1, 1, 1000, 0)
        val new = Project("b", "new", "/b.mp4", "content://b", null, 2, 2, 2000, 0)
        // saveProject returns the saved project's id.
        assertEquals("a", repo.saveProject(old))
        repo.saveProject(new)
        repo.updateProject(old.copy(name = "renamed", updatedAt = 5))
        assertEquals(listOf("renamed", "new"), repo.dao.observeAllProjects().first().map { it.name })

        // The thumbnail is the frame at 1 s; a video without one keeps none.
        ShadowMediaMetadataRetriever.addFrame(ctx, Uri.parse("content://a"), 1_000_000L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        assertTrue(repo.regenerateThumbnail("a"))
        assertTrue(File(repo.findProject("a")!!.thumbnailPath!!).length() > 0)
        assertFalse(repo.regenerateThumbnail("b"))
        assertNull(repo.findProject("b")!!.thumbnailPath)

        // No meta entry: the row loads with no subtitles, no tracks and no language.
        val loaded = repo.loadProject("b")!!
        assertTrue(loaded.subtitles.isEmpty() && loaded.trackStates.isEmpty())
        // Missing meta gives an empty primaryLanguage rather than null, while an unknown id gives
        // no project at all.
        assertEquals("", loaded.primaryLanguage)
        assertNull(repo.loadProject("missing"))
    }
}
