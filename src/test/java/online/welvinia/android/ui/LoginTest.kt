/*
 * Tests sign-in by code in LoginActivity and the redirects between the login screen and
 * MainActivity depending on whether a session is saved.
 */
package online.welvinia.android.ui

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import online.welvinia.android.LumiTestBase
import online.welvinia.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : LumiTestBase() {

    private fun tryCode(code: String): Activity {
        // Each attempt builds a fresh login activity, types the code and presses the button.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.codeInput).setText(code)
        login.findViewById<TextView>(R.id.loginBtn).performClick()
        return login
    }

    /**
     * Null when the activity started nothing.
     */
    private fun startedClass(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun goodCodeSavesTheSessionAndOpensMain() {
        val user = newUser()
        backend.issueCode("CODE-7", user)
        // The padding around the issued code must not stop it from being accepted.
        val login = tryCode("  CODE-7 ")
        idleUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, startedClass(login))
        assertTrue(app.session.isLoggedIn)
        // This call reaches the server with the saved token and must name the user the code was
        // issued to.
        assertEquals(user.displayName, app.api.me().displayName)
    }

    @Test
    fun emptyCodeAsksForTheCodeAndCallsNothing() {
        val before = backend.requests.size
        val login = tryCode("   ")
        val error = login.findViewById<TextView>(R.id.errorText)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("Вставь код из бота", error.text.toString())
        // An equal request count shows that a blank code made no request at all.
        assertEquals(before, backend.requests.size)
    }

    @Test
    fun refusedCodeShowsTheServersDetail() {
        // This code was never issued, so the server refuses it.
        val login = tryCode("NOPE")
        val error = login.findViewById<TextView>(R.id.errorText)
        idleUntil { error.visibility == View.VISIBLE }
        assertEquals("Код недействителен или уже использован", error.text.toString())
        // The activity stays open and no session is saved after a refusal.
        assertFalse(login.isFinishing)
        assertFalse(app.session.isLoggedIn)
    }

    @Test
    fun savedSessionSkipsSignIn() {
        signIn(newUser())
        // With a token already saved, setup alone finishes the login screen and moves on.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, startedClass(login))
    }

    @Test
    fun mainWithoutSessionSendsToSignIn() {
        // With no signIn, MainActivity must give up during setup and send the user to sign in.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, startedClass(main))
    }
}
