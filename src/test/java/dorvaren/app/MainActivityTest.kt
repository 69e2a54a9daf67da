/*
 * Tests the project list screen against its real repository and Room database. Projects are saved
 * through projectRepository, and waitUntil pumps the main looper until the list or the database
 * catches up. row lays out the RecyclerView so its view holders exist. Further tests cover
 * deletion with confirmation, opening a project and the toolbar actions. Others cover a
 * project-tap offer published into the live config by reflection, and picking videos through a
 * faked document result with shadowed media tracks. The last cover the limit modal and paywall
 * dialog once the allowance is used up.
 */
package dorvaren.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.ui2.Plan
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.ui2.Project
import app.ui2.PromoDialog
import dorvaren.app.config.ConfigManager
import dorvaren.app.config.ConfigRepository
import dorvaren.app.config.RemoteConfig
import kotlinx.coroutines.flow.MutableStateFlow
import app.ui2.SubscriptionTierSaver
import app.ui2.click
import app.ui2.texts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Builds a fresh activity through its full lifecycle on each call.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper until [condition] holds; Room and the repository work on their own threads. */
    private fun waitUntil(condition: () -> Boolean) {
        // A 5 s wall-clock limit. Each pass idles first, which delivers results that background
        // threads have posted to the main looper.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Fails with "timed out" rather than looping forever.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.rv_saved_videos)

    /** The list shows the add card first, then one row per project. */
    private fun MainActivity.row(position: Int): View {
        val list = list()
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null. A 1080 × 2000 px frame leaves room
        // for the first rows.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        // Position 0 is the add card, so the first project is at 1.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * runBlocking is needed because saveProject suspends. The list then updates on its own, which
     * is why callers wait for the item count.
     */
    private fun MainActivity.save(project: Project) = runBlocking { projectRepository.saveProject(project) }

    private fun project(id: String, name: String, thumbnail: String? = null) =
        Project(id, name, "/videos/$id.mp4", "content://videos/$id", thumbnail, 1, 1, 65_000, 3)

    /**
     * With no projects the adapter reports 0 items, not even the add card. One saved project gives
     * 2: the add card plus that project's row.
     */
    @Test
    fun listShowsTheEmptyStateThenTheSavedProjects() {
        val activity = start()
        waitUntil { activity.list().adapter!!.itemCount == 0 && activity.findViewById<View>(R.id.tv_savedEmptyState).visibility == View.VISIBLE }

        activity.save(project("a", "Holiday.mp4", thumbnail = "/missing.jpg"))
        waitUntil { activity.list().adapter!!.itemCount == 2 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_savedEmptyState).visibility)
        val row = activity.row(1)
        assertEquals("Holiday.mp4", row.findViewById<TextView>(R.id.titleTextView).text.toString())
        // 65,000 ms is 65 s, which shows as one minute and five seconds.
        assertEquals("1:05", row.findViewById<TextView>(R.id.durationTextView).text.toString())
        assertEquals("3 subtitles", row.findViewById<TextView>(R.id.sizeTextView).text.toString())
    }

    @Test
    fun theAddButtonAndTheAddCardShowThePlusOfTheIconFontNotTheirPlaceholders() {
        val activity = start()
        val fab = activity.findViewById<FloatingActionButton>(R.id.fab_add_video)
        // createdFromResId is -1 when the drawable was not inflated from a resource id, so the
        // icon was built in code rather than loaded from a resource.
        assertEquals(-1, shadowOf(fab.drawable).createdFromResId)
        activity.save(project("a", "Holiday.mp4", thumbnail = "/missing.jpg"))
        waitUntil { activity.list().adapter!!.itemCount == 2 }
        val card = activity.row(0).findViewById<ImageView>(R.id.gridThumbnailImageView)
        assertEquals(-1, shadowOf(card.drawable).createdFromResId)
    }

    @Test
    fun aMissingThumbnailIsMadeAgain() {
        val activity = start()
        val uri = Uri.parse("content://videos/a")
        // Registers a 4 × 4 frame at 1,000,000 µs, one second in, for the same URI the project
        // stores, so thumbnail generation has a frame to take.
        ShadowMediaMetadataRetriever.addFrame(activity, uri, 1_000_000L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        // No thumbnail argument is given, so the stored path starts out null.
        activity.save(project("a", "Holiday.mp4"))

        waitUntil { activity.list().adapter!!.itemCount == 2 }
        // Lays out and binds row 1. The wait that follows expects the repository to gain a
        // thumbnail path afterwards.
        activity.row(1)
        waitUntil { runBlocking { activity.projectRepository.findProject("a")!!.thumbnailPath } != null }
        // The stored path must point to a file that now exists.
        assertTrue(File(runBlocking { activity.projectRepository.findProject("a")!!.thumbnailPath }!!).exists())
    }

    @Test
    fun deleteAsksThenRemovesTheProjectFromTheDatabaseAndTheList() {
        val activity = start()
        activity.save(project("a", "Holiday.mp4", thumbnail = "/missing.jpg"))
        waitUntil { activity.list().adapter!!.itemCount == 2 }

        // A long press opens the confirmation dialog.
        activity.row(1).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Nothing is removed before the confirmation
        assertEquals(1, runBlocking { activity.projectRepository.dao.observeAllProjects().first() }.size)
        // Confirming deletes the project, so the list drops to 0 items and the empty state
        // returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil { activity.list().adapter!!.itemCount == 0 }
        assertNull(runBlocking { activity.projectRepository.findProject("a") })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_savedEmptyState).visibility)
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingAProjectOpensTheEditorOnIt() {
        val activity = start()
        activity.save(project("a", "Holiday.mp4", thumbnail = "/missing.jpg"))
        waitUntil { activity.list().adapter!!.itemCount == 2 }

        // With no ad trigger configured, a plain tap starts the editor directly.
        activity.row(1).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("dorvaren.app.VideoEditorActivity", intent.component!!.className)
        assertEquals("a", intent.getStringExtra("project_id"))
    }

    @Test
    fun toolbarHelpMailsSupportAndTheCrownOpensThePaywallForFreeUsersOnly() {
        val activity = start()
        // performIdentifierAction runs each item's action as a tap on it would.
        val menu = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.action_help).isVisible)
        assertTrue(menu.findItem(R.id.action_premium).isVisible)

        menu.performIdentifierAction(R.id.action_help, 0)
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@app.example", mail.dataString)

        menu.performIdentifierAction(R.id.action_premium, 0)
        assertEquals(PaywallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // A paid plan hides the crown once the subscription state says so
        runBlocking { SubscriptionTierSaver(activity.subscriptionManager, Plan.PRO).save() }
        // The saved tier reaches the menu only after the status refresh, hence the wait for the
        // crown to hide.
        activity.subscriptionManager.refreshSubscriptionStatus()
        waitUntil { !menu.findItem(R.id.action_premium).isVisible }
    }

    /** Publishes the config a server could send, [change] applied to the current one. */
    @Suppress("UNCHECKED_CAST")
    private fun MainActivity.publish(change: (RemoteConfig) -> RemoteConfig) {
        // Reflection on the private configManager and then the private _currentConfig flow; a
        // renamed field makes getDeclaredField throw NoSuchFieldException. Assigning value
        // publishes the changed config to the flow's collectors.
        val manager = ConfigRepository::class.java.getDeclaredField("configManager").apply { isAccessible = true }.get(configRepository)
        val state = ConfigManager::class.java.getDeclaredField("_currentConfig").apply { isAccessible = true }.get(manager) as MutableStateFlow<RemoteConfig>
        state.value = change(state.value)
    }

    /** Project taps earn an ad, offered with the upgrade first. */
    private fun MainActivity.publishProjectTapAdWithUpgradeOffer() = publish { config ->
        val appLovin = config.appLovin
        // Only the projectTap trigger changes; copy keeps the rest of the config.
        val triggers = appLovin.adTriggers
        config.copy(appLovin = appLovin.copy(isEnabled = true, adTriggers =
            triggers.copy(projectTap = triggers.projectTap.copy(enabled = true, showUpgradeBefore = true))))
    }

    /**
     * With the offer first, a tap shows the promo, and nothing starts until Continue Free is
     * pressed.
     */
    @Test
    fun aProjectTapAdWithTheUpgradeOfferAsksFirstAndContinuingFreeOpensTheProject() {
        val activity = start()
        activity.publishProjectTapAdWithUpgradeOffer()
        activity.save(project("a", "Holiday.mp4", thumbnail = "/missing.jpg"))
        waitUntil { activity.list().adapter!!.itemCount == 2 }

        activity.row(1).performClick()
        val promo = ShadowDialog.getLatestDialog() as PromoDialog
        assertNull(shadowOf(activity).nextStartedActivity)
        val continueFree = promo.findViewById<TextView>(R.id.secondaryButton)
        assertEquals("Continue Free", continueFree.text.toString())
        continueFree.performClick()

        // The intent is read right after the click, without idling the looper.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("dorvaren.app.VideoEditorActivity", intent.component!!.className)
        assertEquals("a", intent.getStringExtra("project_id"))
    }

    /** The picker's answer for a video of [seconds] (null: no readable track), written to a small file. */
    private fun pickVideo(activity: MainActivity, seconds: Long?) {
        // Sixteen bytes so the file exists. The track the activity reads for it is registered on
        // the extractor below.
        val file = File(activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        val uri = Uri.fromFile(file)
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240)
        // KEY_DURATION is in microseconds, so 42 s becomes 42,000,000. Leaving it unset gives a
        // track with no duration, which is the unreadable case.
        if (seconds != null) format.setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L)
        // The data source is built from the same URI the result carries, so the extractor finds
        // this track when the activity opens that URI.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, uri, null), format, ByteArray(16))

        activity.findViewById<View>(R.id.fab_add_video).performClick()
        // The add button starts the document picker for a result.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Clears the queue so later nextStartedActivity reads see only what the result triggers.
        shadowOf(activity).clearNextStartedActivities()
        // Answers the picker as the system would, with RESULT_OK and the URI as data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aPickedVideoWithinTheDurationLimitOpensTheEditorOnIt() {
        val activity = start()
        pickVideo(activity, 42)
        var intent: Intent? = null
        // nextStartedActivity consumes the intent, so also keeps the first one the wait sees.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        assertEquals("dorvaren.app.VideoEditorActivity", intent!!.component!!.className)
        assertTrue(intent!!.getStringExtra("video_uri")!!.endsWith("clip.mp4"))
    }

    @Test
    fun aVideoOverTheDurationLimitShowsTheTimeDialogInstead() {
        val activity = start()
        // One second over the configured maximum, so only the limit decides which dialog appears.
        pickVideo(activity, activity.configRepository.getMaxVideoDuration() + 1L)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("5:01", dialog.findViewById<TextView>(R.id.tv_start_time).text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aVideoWhoseDurationCannotBeReadShowsTheFailureDialog() {
        val activity = start()
        pickVideo(activity, seconds = null)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // android.R.id.message is the AlertDialog's message view. startsWith lets further text
        // follow.
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The message passed first is shown if the assertion fails.
        assertTrue(message, message.startsWith("Unable to determine video duration"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aPlanOutOfVideosShowsTheLimitModalInsteadOfThePicker() {
        val activity = start()
        val manager = activity.subscriptionManager
        // PRO plan with the used count set equal to getProductCount(), so the next add reaches the
        // limit.
        runBlocking { SubscriptionTierSaver(manager, Plan.PRO).save() }
        manager.secureStorage.setVideosUsed(activity.configRepository.getProductCount())
        activity.save(project("a", "Holiday.mp4", thumbnail = "/missing.jpg"))
        waitUntil { activity.list().adapter!!.itemCount == 2 }

        // The add card
        activity.row(0).performClick()
        // The limit appears as state on the subscription manager, and this test reads that state.
        waitUntil { manager.showLimitModal.value }
        assertEquals(Plan.PRO, manager.limitTier.value)
        // No picker was started for a result.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun aFreeUserOutOfVideosGetsThePaywallDialogOverTheListWhichSellsNothingAndCloses() {
        val activity = start()
        // The key is published before configure() runs, the only configure() call in this test.
        activity.publish { it.copy(subscription = it.subscription.copy(revenueCatApiKey = "test_key")) }
        activity.revenueCatManager.configure()
        val manager = activity.subscriptionManager
        // Used count equal to the current config's free limit.
        manager.secureStorage.setVideosUsed(activity.configRepository.currentConfig.value.subscription.freeVideoLimit)
        activity.save(project("a", "Holiday.mp4", thumbnail = "/missing.jpg"))
        waitUntil { activity.list().adapter!!.itemCount == 2 }

        // The add card
        activity.row(0).performClick()
        // The paywall is a dialog fragment found by tag. One more idle lets its product list
        // render.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("PaywallDialogFragment") != null }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(activity).containsAll(listOf("Pro Weekly 2.99", "Pro Monthly 7.99", "Pro Yearly 39.99")))

        // Choosing a plan here only reports billing as unavailable, and the tier stays FREE.
        click(activity, "Pro Monthly 7.99")
        assertTrue("Billing is not available" in texts(activity))
        assertEquals(Plan.FREE, manager.subscriptionState.value.tier)

        // Close dismisses the fragment, so its tag no longer resolves.
        click(activity, "Close")
        assertNull(activity.supportFragmentManager.findFragmentByTag("PaywallDialogFragment"))
    }
}
