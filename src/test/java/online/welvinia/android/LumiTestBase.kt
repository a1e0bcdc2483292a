/*
 * Robolectric base for app tests. It runs one local HTTP backend for the whole class with a
 * five-track catalogue and points the app at it through a system property. Helpers sign in, bind
 * PlaybackService, launch MainActivity and read the feed as text rows. startBackend runs before
 * the class and markRequests before each test, so served counts only the current test's requests.
 * releasePlayback tears down the player after each test.
 */
package online.welvinia.android

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import online.welvinia.android.player.PlaybackService
import online.welvinia.android.player.PlayerHolder
import online.welvinia.android.stubs.LumiStubServer
import online.welvinia.android.stubs.StubTrack
import online.welvinia.android.stubs.StubUser
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import online.welvinia.android.ui.MainActivity
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The stand-in backend on 127.0.0.1, the app pointed at it, and Android's part of service binding. */
@RunWith(RobolectricTestRunner::class)
abstract class LumiTestBase {
    val app: LumiApp get() = RuntimeEnvironment.getApplication() as LumiApp
    /**
     * Null until bindPlayback runs; releasePlayback destroys it after each test.
     */
    var playback: ServiceController<PlaybackService>? = null
        private set

    fun signIn(user: StubUser) {
        // The session token comes from the backend, so the app's requests are accepted as this
        // user.
        app.session.token = backend.openSession(user)
    }

    /** Does the host's part: hands PlaybackService's binder to every MediaController. */
    fun bindPlayback(): PlaybackService {
        // A second call in the same test returns the same service instead of building another one.
        playback?.let { return it.get() }
        val sc = Robolectric.buildService(PlaybackService::class.java).create()
        // The binder comes from onBind with the media session service action, so later bindService
        // calls for this component receive it directly.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            sc.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        playback = sc
        return sc.get()
    }

    /** Runs the main looper (and real threads a little) until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // Each pass advances the main looper by 10 ms of shadow time and then sleeps 5 ms of real
        // time, so background threads can progress. The default allows about 10 seconds of real
        // time.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /** Signs [user] in, binds PlaybackService and opens MainActivity with its data loaded. */
    fun launchMain(user: StubUser): MainActivity {
        signIn(user)
        return openMain()
    }

    fun openMain(): MainActivity {
        bindPlayback()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Returns when rows appear or when any toast shows a failed load, so tests that expect an
        // error can use openMain too.
        idleUntil { rows(main).isNotEmpty() || ShadowToast.getLatestToast() != null }
        return main
    }

    /** Every row of the feed, bound by the app's FeedAdapter. */
    fun rows(main: MainActivity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.trackList)
        // Throws if the list has no adapter yet.
        val adapter = list.adapter!!
        // Builds a fresh holder for every position, so rows that are off screen are included too.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    /** A row's texts, " | " between them. */
    fun textOf(v: View): String =
        if (v is ViewGroup) (0 until v.childCount).map { textOf(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" | ")
        else if (v is TextView && v.visibility == View.VISIBLE) v.text.toString() else ""

    fun rowTexts(main: MainActivity) = rows(main).map { textOf(it) }

    /**
     * Throws NoSuchElementException when no row starts with the text.
     */
    fun clickRow(main: MainActivity, text: String) = rows(main).first { textOf(it).startsWith(text) }.performClick()

    /** The requests of [method] on [path] that the backend served during this test. */
    fun served(method: String, path: String) =
        backend.requests.drop(firstRequest).filter { it.method == method && it.requestUrl!!.encodedPath == path }

    private var firstRequest = 0

    @Before
    fun markRequests() {
        // Records how many requests the shared backend has served before this test starts.
        firstRequest = backend.requests.size
    }

    @After
    fun releasePlayback() {
        // The player is released before its service is destroyed.
        PlayerHolder.release()
        playback?.destroy()
    }

    companion object {
        lateinit var backend: LumiStubServer
        // home with sections of two: Популярное 1, 4; Новое 2, 5; Открыть 3 (unless liked)
        val catalogue = listOf(
            StubTrack(1, "Popular Song", "Alpha", "First Album", 200, plays = 90, addedAt = 1, hasCover = true),
            StubTrack(2, "Fresh Song", "Beta", null, 65, plays = 10, addedAt = 9),
            StubTrack(3, "Deep Cut", "Gamma", "Rare", 125, plays = 1, addedAt = 2, hasCover = true),
            StubTrack(4, "Hit Again", "Alpha", "Second Album", 181, plays = 50, addedAt = 3),
            StubTrack(5, "Night Drive", "Delta", null, 240, plays = 5, addedAt = 8, hasCover = true),
        )
        /**
         * Lives on the shared companion, so each new user gets a fresh id across every subclass in
         * the run.
         */
        private var nextUser = 1

        /**
         * Example: the first call gives id 1 and username "user1".
         */
        fun newUser(role: String = "user") = (nextUser++).let { StubUser(it, "user$it", "Аня $it", role) }


        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // A section size of 2 splits the home feed into pairs.
            backend = LumiStubServer(catalogue, sectionSize = 2).start()
            System.setProperty("lumi.baseUrl", backend.baseUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.shutdown()
    }
}
