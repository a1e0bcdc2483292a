// The start: Lumi from its launcher, on Robolectric (the Android host here) against the stand-in
// backend in stubs/. It does the host's part (the server, the address setting, service binding),
// signs in with a code the server knows and prints what the screens show.
// Run: mvn -B -q test -Dtest=LumiStart -Dsurefire.failIfNoSpecifiedTests=false
package online.welvinia.android

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import java.time.Duration
import online.welvinia.android.player.PlaybackService
import online.welvinia.android.player.PlayerHolder
import online.welvinia.android.stubs.LumiStubServer
import online.welvinia.android.stubs.StubTrack
import online.welvinia.android.stubs.StubUser
import online.welvinia.android.ui.LoginActivity
import online.welvinia.android.ui.MainActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class LumiStart {

    /**
     * Prints a heading, then walks the view tree depth-first and prints the text of each visible
     * TextView; a hidden view returns early, so its whole subtree is skipped.
     */
    private fun screen(name: String, v: View) {
        println("---- $name")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) {
                // An empty EditText shows its hint in brackets, while an empty plain TextView
                // gives "", which the next line drops.
                val shown = v.text.ifEmpty { if (v is EditText) "[${v.hint}]" else "" }
                if (shown.isNotEmpty()) println("  $shown")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(v)
    }

    /**
     * Each round moves the main looper 10 ms of virtual time and sleeps 5 ms of real time so other
     * threads can progress; it stops when done() is true or after 10 s, and a timeout does not
     * fail the test.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // setup() runs create, start and resume, so the views exist before screen reads them.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        screen("LoginActivity", login.window.decorView)
        // Must match the code issued in startBackend.
        login.findViewById<EditText>(R.id.codeInput).setText("LUMI-2026")
        login.findViewById<TextView>(R.id.loginBtn).performClick()
        // Sign-in counts as complete once LoginActivity is finishing.
        idleUntil { login.isFinishing }

        // Android's part: bind PlaybackService for MediaController, then open what sign-in started
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        // The binder from the service's own onBind is registered for PlaybackService's component
        // before MainActivity is built, so a bind during its setup receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        // MainActivity is started with the exact Intent sign-in launched, so it gets whatever that
        // Intent carries.
        val next = shadowOf(login).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Waits until the subtitle starts with the checked prefix, or until the 10 s cap runs out.
        idleUntil { main.findViewById<TextView>(R.id.headerSubtitle).text.startsWith("Привет") }
        screen("MainActivity", main.window.decorView)
        // Releases the holder and destroys the service so no player outlives the test.
        PlayerHolder.release()
        service.destroy()
    }

    companion object {
        /**
         * Set in startBackend before any test; stopBackend relies on it.
         */
        private lateinit var backend: LumiStubServer

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Starts the stub server once for the class, with three tracks and sectionSize 1.
            backend = LumiStubServer(listOf(
                StubTrack(1, "Утро", "Лес", "Сезоны", 185, plays = 120, addedAt = 1),
                StubTrack(2, "Город ночью", "Неон", null, 203, plays = 40, addedAt = 7),
                StubTrack(3, "Дорога", "Лес", "Сезоны", 240, plays = 3, addedAt = 2),
            ), sectionSize = 1).start()
            // The code is tied to user 1, and the test types this exact string.
            backend.issueCode("LUMI-2026", StubUser(1, "anya", "Аня"))
            // The running server's address is published under lumi.baseUrl before any activity is
            // built.
            System.setProperty("lumi.baseUrl", backend.baseUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.shutdown()
    }
}
