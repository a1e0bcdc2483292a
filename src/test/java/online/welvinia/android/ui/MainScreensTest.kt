/*
 * Exercises MainActivity's tabs against the shared catalogue: the home greeting and sections, the
 * toast after a failed load, search, the library hubs with their chips and tiles, Russian plural
 * counts, reloading favourites behind a back row, both sign-out paths and the admin tab. Rows are
 * compared as the joined texts that textOf produces.
 */
package online.welvinia.android.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import online.welvinia.android.LumiTestBase
import online.welvinia.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class MainScreensTest : LumiTestBase() {

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.nav() = findViewById<BottomNavigationView>(R.id.bottomNav)
    /**
     * Every chip must be a TextView; throws when no chip has the label.
     */
    private fun MainActivity.chip(label: String) = findViewById<android.widget.LinearLayout>(R.id.chipRow).let { chips ->
        (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text == label }.performClick()
    }

    @Test
    fun homeGreetsAndListsTheSectionsInOrder() {
        val user = newUser()
        val main = launchMain(user)
        assertEquals("Привет, ${user.displayName}", main.text(R.id.headerSubtitle))
        // Durations show as m:ss, so 200 seconds reads 3:20 and 65 reads 1:05.
        assertEquals(listOf(
            "Популярное", "Popular Song | Alpha · 3:20", "Hit Again | Alpha · 3:01",
            "Новое в каталоге", "Fresh Song | Beta · 1:05", "Night Drive | Delta · 4:00",
            "Открыть", "Deep Cut | Gamma · 2:05",
        ), rowTexts(main))
        // The admin tab stays hidden for an ordinary user.
        assertFalse(main.nav().menu.findItem(R.id.nav_admin).isVisible)
    }

    @Test
    fun failedLoadShowsItsMessage() {
        val user = newUser()
        signIn(user)
        // Sessions end after sign-in, so every load fails and openMain returns on the toast.
        backend.endSessions()
        openMain()
        assertEquals("Нужно войти заново", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchListsMatchesOrSaysNothingFound() {
        val main = launchMain(newUser())
        main.nav().selectedItemId = R.id.nav_search
        val input = main.findViewById<EditText>(R.id.searchInput)
        assertEquals(View.VISIBLE, input.visibility)
        fun search(q: String) { input.setText(q); input.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }

        // A blank query must not reach the search endpoint.
        search("  ")
        assertTrue(served("GET", "/api/search").isEmpty())
        search("alpha")
        idleUntil { rows(main).isNotEmpty() }
        // A header row comes first, then both tracks by Alpha.
        assertEquals(listOf("Треки", "Popular Song | Alpha · 3:20", "Hit Again | Alpha · 3:01"), rowTexts(main))
        search("zzz")
        // With no matches the list empties and the empty text explains why.
        idleUntil { rows(main).isEmpty() }
        assertEquals("Ничего не найдено", main.text(R.id.emptyText))
    }

    @Test
    fun libraryHubsChipsAndTiles() {
        val user = newUser()
        backend.like(user, 3)
        // Playlist ids are offset by the user id, so each test's user gets distinct ids.
        backend.addPlaylist(online.welvinia.android.stubs.StubPlaylist(200 + user.id, user.id, "Road", listOf(1, 2), hasCover = true))
        backend.addPlaylist(online.welvinia.android.stubs.StubPlaylist(300 + user.id, user.id, "Night", listOf(3)))
        val main = launchMain(user)
        main.nav().selectedItemId = R.id.nav_library
        assertEquals(listOf(
            "Любимые треки | 1 трек", "Недавние | 0 треков", "Загруженные | 0 треков", "Плейлисты | 2 плейлиста",
            "Плейлисты | Все ›", "Road | 2 трека", "Night | 1 трек",
        ), rowTexts(main))

        // These tiles only show a toast for now.
        clickRow(main, "Недавние")
        assertEquals("Недавние — скоро", ShadowToast.getTextOfLatestToast())
        clickRow(main, "Загруженные")
        assertEquals("Загрузки — скоро", ShadowToast.getTextOfLatestToast())
        clickRow(main, "Road")
        assertEquals("Плейлист: Road", ShadowToast.getTextOfLatestToast())

        main.chip("Треки")
        assertEquals(listOf("Deep Cut", "Popular Song", "Hit Again", "Fresh Song", "Night Drive"),
            rowTexts(main).map { it.substringBefore(" |") })
        main.chip("Альбомы")
        // Album view shows a message and no rows.
        assertEquals("Альбомы появятся позже", main.text(R.id.emptyText))
        assertTrue(rows(main).isEmpty())
        main.chip("Плейлисты")
        assertEquals(listOf("Плейлисты | Все ›", "Road | 2 трека", "Night | 1 трек"), rowTexts(main))
    }

    @Test
    fun trackCountsFollowRussianPlurals() {
        // Endings decide the form: 21 takes the singular and 22 the paucal, but 11, 12 and 111
        // take the genitive plural.
        assertEquals(listOf("1 трек", "3 трека", "5 треков", "11 треков", "12 треков", "21 трек", "22 трека", "111 треков"),
            listOf(1, 3, 5, 11, 12, 21, 22, 111).map { FeedAdapter.formatTracks(it) })
    }

    @Test
    fun favoritesReloadUnderABackRow() {
        val user = newUser()
        val main = launchMain(user)
        main.nav().selectedItemId = R.id.nav_library
        main.chip("Альбомы")
        // Switching chips away and back must return to the full hub.
        main.chip("Все")
        // With nothing liked, only the back row stays and the empty text shows.
        clickRow(main, "Любимые треки")
        idleUntil { rows(main).size == 1 }
        assertEquals(listOf("Любимые треки"), rowTexts(main))
        assertEquals(View.VISIBLE, main.findViewById<TextView>(R.id.emptyText).visibility)
        assertEquals("Здесь пока пусто", main.text(R.id.emptyText))

        // The back row returns to the hub; liking tracks and reopening must reload them from the
        // server.
        clickRow(main, "Любимые треки")
        backend.like(user, 3)
        backend.like(user, 5)
        clickRow(main, "Любимые треки")
        idleUntil { rows(main).size == 3 }
        assertEquals(listOf("Любимые треки", "Deep Cut | Gamma · 2:05", "Night Drive | Delta · 4:00"), rowTexts(main))
        assertEquals(View.GONE, main.findViewById<TextView>(R.id.emptyText).visibility)
        clickRow(main, "Любимые треки")
        // The hub's count updates after the reload.
        assertEquals("Любимые треки | 2 трека", rowTexts(main).first())
    }

    @Test
    fun profileAndLibraryHeaderSignOut() {
        val main = launchMain(newUser())
        main.findViewById<ImageButton>(R.id.btnProfile).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !app.session.isLoggedIn }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)

        val again = launchMain(newUser())
        again.nav().selectedItemId = R.id.nav_library
        // The library header action signs out at once, without a dialog.
        again.findViewById<ImageButton>(R.id.btnHeaderAction).performClick()
        assertFalse(app.session.isLoggedIn)
        // Sign-out also drops the player controller.
        assertNull(online.welvinia.android.player.PlayerHolder.controller)
        assertEquals(LoginActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun adminTabOpensThePortal() {
        // The admin role shows the tab, and selecting it opens the portal in a browser view
        // intent.
        val main = launchMain(newUser(role = "admin"))
        assertTrue(main.nav().menu.findItem(R.id.nav_admin).isVisible)
        main.nav().selectedItemId = R.id.nav_admin
        val sent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://music-portal.example/admin", sent.dataString)
    }
}
