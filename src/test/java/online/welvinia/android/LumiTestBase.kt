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
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** The stand-in backend on 127.0.0.1, the app pointed at it, and Android's part of service binding. */
@RunWith(RobolectricTestRunner::class)
abstract class LumiTestBase {
    val app: LumiApp get() = RuntimeEnvironment.getApplication() as LumiApp
    private var playback: ServiceController<PlaybackService>? = null

    fun signIn(user: StubUser) {
        app.session.token = backend.openSession(user)
    }

    /** Does the host's part: hands PlaybackService's binder to every MediaController. */
    fun bindPlayback(): PlaybackService {
        val sc = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            sc.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        playback = sc
        return sc.get()
    }

    /** Runs the main looper (and real threads a little) until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    fun served(method: String, path: String) =
        backend.requests.filter { it.method == method && it.requestUrl!!.encodedPath == path }

    @After
    fun releasePlayback() {
        PlayerHolder.release()
        playback?.destroy()
    }

    companion object {
        lateinit var backend: LumiStubServer
        val pop = StubTrack(1, "Popular Song", "Alpha", "First Album", 200, plays = 90, addedAt = 1, hasCover = true)
        val fresh = StubTrack(2, "Fresh Song", "Beta", null, 65, plays = 10, addedAt = 9)
        val deep = StubTrack(3, "Deep Cut", "Gamma", "Rare", 125, plays = 1, addedAt = 2, hasCover = true)
        val catalogue = listOf(pop, fresh, deep)
        private var nextUser = 1

        fun newUser(role: String = "user") = (nextUser++).let { StubUser(it, "user$it", "Аня $it", role) }


        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = LumiStubServer(catalogue).start()
            System.setProperty("lumi.baseUrl", backend.baseUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.shutdown()
    }
}
