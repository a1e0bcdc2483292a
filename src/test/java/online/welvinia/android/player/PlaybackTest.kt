/*
 * Drives playback end to end: a tap on a feed row, the PlayerHolder controller, PlaybackService
 * and its media notification, all against the test backend. The tests cover queue building, the
 * stream cookie, the mini player, cover artwork loaded in the background, the notification heart
 * action with its rollback on failure, and a heart that follows the current item. Every test
 * starts from launchMain, which binds the service first.
 */
package online.welvinia.android.player

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.Player
import com.google.android.material.bottomnavigation.BottomNavigationView
import online.welvinia.android.LumiTestBase
import online.welvinia.android.R
import online.welvinia.android.ui.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PlaybackTest : LumiTestBase() {

    /**
     * Waits until the controller's current item carries the tapped track's id, then returns the
     * controller.
     */
    private fun play(main: MainActivity, row: String, id: String): Player {
        clickRow(main, row)
        idleUntil { PlayerHolder.controller?.currentMediaItem?.mediaId == id }
        return PlayerHolder.controller!!
    }

    /** The heart button of the media notification. */
    private fun heart(): Notification.Action? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .flatMap { it.actions?.toList().orEmpty() }
            .firstOrNull { shadowOf(it.actionIntent).savedIntent.action == "androidx.media3.session.CUSTOM_NOTIFICATION_ACTION" }

    /**
     * Also false when no heart is posted, so idleUntil keeps waiting.
     */
    private fun heartIs(on: Boolean) = heart()?.icon == if (on) R.drawable.ic_notif_heart_on else R.drawable.ic_notif_heart_off

    private fun pressHeart() {
        // Replays the heart's saved intent into the bound service as if it had been tapped; this
        // needs bindPlayback to have run.
        playback!!.withIntent(shadowOf(heart()!!.actionIntent).savedIntent).startCommand(0, 1)
    }

    /**
     * Keeps the looper running for the given number of real milliseconds.
     */
    private fun idleFor(ms: Long) = (System.currentTimeMillis() + ms).let { end -> idleUntil { System.currentTimeMillis() > end } }

    @Test
    fun tappingARowPlaysThatQueueFromThatTrack() {
        val main = launchMain(newUser())
        val c = play(main, "Night Drive", "5")
        val events = mutableListOf<Boolean>()
        c.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { events += isPlaying }
        })
        // The listener is added after play started and may miss the first change, so isPlaying is
        // checked as well.
        idleUntil { events.contains(true) || c.isPlaying }
        // The queue is the tapped row's home section in section order, and track 5 is current
        // within it.
        assertEquals(listOf("2", "5"), (0 until c.mediaItemCount).map { c.getMediaItemAt(it).mediaId })
        val stream = served("GET", "/api/tracks/5/stream")
        // The stream request carries the signed-in session as a cookie.
        assertEquals("tm_session=${app.session.token}", stream.first().getHeader("Cookie"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.miniPlayer).visibility)
        assertEquals("Night Drive", main.findViewById<TextView>(R.id.nowTitle).text.toString())
        assertEquals("Delta", main.findViewById<TextView>(R.id.nowArtist).text.toString())

        val button = main.findViewById<ImageButton>(R.id.btnPlay)
        button.performClick()
        // Each tap on the mini player button flips playWhenReady.
        idleUntil { !c.playWhenReady }
        button.performClick()
        idleUntil { c.playWhenReady }
        idleUntil { main.findViewById<ProgressBar>(R.id.miniProgress).progress > 0 }
    }

    @Test
    fun aNewQueueKeepsPlayingWhileTheOldQueuesCoversArrive() {
        val main = launchMain(newUser())
        play(main, "Night Drive", "5")
        val popular = rows(main).first { textOf(it).startsWith("Popular Song") }
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_search
        main.findViewById<EditText>(R.id.searchInput).apply { setText("beta"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        idleUntil { rows(main).size == 2 }
        // While this lock is held the backend cannot answer, so Popular Song's cover stays pending
        // while a search result replaces the queue.
        val c = synchronized(backend) { // the backend answers nothing: Popular Song's cover waits
            popular.performClick()
            idleUntil { PlayerHolder.controller?.currentMediaItem?.mediaId == "1" }
            play(main, "Fresh Song", "2").also { idleFor(400) }
        }
        // The cover arrives once the lock is released; the queue must stay the one-track search
        // result.
        idleFor(1000)
        assertEquals(listOf("2"), (0 until c.mediaItemCount).map { c.getMediaItemAt(it).mediaId })
        assertEquals("Fresh Song", PlayerHolder.currentTrack()?.title)
    }

    @Test
    fun coversFetchedInTheBackgroundBecomeTheArtwork() {
        val main = launchMain(newUser())
        val c = play(main, "Popular Song", "1")
        idleUntil { c.mediaMetadata.artworkData != null }
        // Fetches the same cover directly with the session cookie to compare the bytes.
        val cover = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(app.api.coverUrl(1))
            .header("Cookie", "tm_session=${app.session.token}").build()).execute().body!!.bytes()
        assertArrayEquals(cover, c.mediaMetadata.artworkData)
        assertTrue(c.isPlaying || c.playWhenReady)
    }

    @Test
    fun notificationHeartLikesAndUnlikesAndRollsBack() {
        val main = launchMain(newUser())
        play(main, "Night Drive", "5")
        idleUntil { heartIs(false) }

        pressHeart()
        idleUntil { served("PUT", "/api/tracks/5/favorite").size == 1 }
        idleUntil { heartIs(true) }
        pressHeart()
        idleUntil { served("DELETE", "/api/tracks/5/favorite").size == 1 }
        idleUntil { heartIs(false) }

        // Ending the sessions makes the next PUT fail, so the heart must roll back to off and a
        // toast must appear.
        backend.endSessions()
        pressHeart()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Нужно войти заново" }
        idleUntil { heartIs(false) }
        // Two PUTs show that the failed like was still sent.
        assertEquals(2, served("PUT", "/api/tracks/5/favorite").size)
    }

    @Test
    fun movingToAFavouriteTurnsTheHeartOn() {
        val user = newUser()
        // Track 2 is liked before launch, so stepping back from 5 to 2 in the queue must turn the
        // heart on.
        backend.like(user, 2)
        val main = launchMain(user)
        val c = play(main, "Night Drive", "5")
        idleUntil { heartIs(false) }
        c.seekToPreviousMediaItem()
        idleUntil { c.currentMediaItem?.mediaId == "2" }
        idleUntil { heartIs(true) }
        assertEquals("Fresh Song", main.findViewById<TextView>(R.id.nowTitle).text.toString())
    }
}
