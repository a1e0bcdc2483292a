/*
 * Checks how LumiApi parses the different response shapes a backend may send. Responses are queued
 * on a MockWebServer and consumed in order, one per call. Each test starts a fresh server and
 * points the base-URL property at it before the API is built.
 */
package online.welvinia.android.api

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** LumiApi's reading of the shapes the backend may answer with. */
@RunWith(RobolectricTestRunner::class)
class LumiApiTest {
    private val server = MockWebServer()
    private lateinit var api: LumiApi

    @Before
    fun setUp() {
        server.start()
        // The trailing slash is trimmed so API paths join onto the base URL without a double
        // slash.
        System.setProperty("lumi.baseUrl", server.url("/").toString().trimEnd('/'))
        api = LumiApi(SessionStore(RuntimeEnvironment.getApplication()))
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Queued responses are served first in, first out, so the order of enqueueing must match the
     * order of calls.
     */
    private fun answer(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * An empty album here is expected to come back as null in Track.
     */
    private val track = """{"id":5,"title":"T","artist":"A","album":"","duration_seconds":61,"has_cover":true}"""

    @Test
    fun searchReadsAnObjectOrABareArray() {
        answer("""{"tracks":[$track]}""")
        answer("[$track]")
        val expected = listOf(Track(5, "T", "A", null, 61, true))
        assertEquals(expected, api.search(" му з "))
        assertEquals(expected, api.search("t"))
        // takeRequest returns the earliest request, the first search, whose padded query must
        // appear in this encoded form.
        assertEquals("/api/search?q=%D0%BC%D1%83+%D0%B7", server.takeRequest().path)
    }

    @Test
    fun playlistsUnderEitherKeyOrBare() {
        answer("""{"playlists":[{"id":1,"title":"P","track_count":3,"has_cover":true,"cover_v":"7"}]}""")
        answer("""{"items":[{"id":2,"title":"Q","tracks_count":4}]}""")
        answer("""[{"id":3,"title":"R"}]""")
        // A missing count reads as 0, a missing has_cover as false and a missing cover_v as null;
        // both track_count and tracks_count are accepted.
        assertEquals(listOf(Playlist(1, "P", 3, true, "7")), api.playlists())
        assertEquals(listOf(Playlist(2, "Q", 4, false, null)), api.playlists())
        assertEquals(listOf(Playlist(3, "R", 0, false, null)), api.playlists())
    }

    @Test
    fun errorsCarryTheDetailOrTheBodyOrAWord() {
        answer("""{"detail":"Нет доступа"}""", 403)
        answer("Bad gateway", 502)
        answer("", 500)
        // The cast fails the test if a call throws anything other than ApiException.
        val messages = (1..3).map { runCatching { api.me() }.exceptionOrNull() as ApiException }
        assertEquals(listOf(403, 502, 500), messages.map { it.code })
        // The message comes from detail, then from the raw body, then falls back to "error" when
        // the body is empty.
        assertEquals(listOf("Нет доступа", "Bad gateway", "error"), messages.map { it.message })
    }

    @Test
    fun isFavoriteReadsEitherKey() {
        answer("""{"favorited":true}""")
        answer("""{"favorite":true}""")
        answer("{}")
        assertTrue(api.isFavorite(5))
        assertTrue(api.isFavorite(5))
        // An object with neither key reads as not a favourite.
        assertFalse(api.isFavorite(5))
        assertEquals("/api/tracks/5/favorite", server.takeRequest().path)
    }
}
