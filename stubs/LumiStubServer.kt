// Stand-in for the Lumi backend (https://music-service.example), which cannot be reached here.
// A small working API on okhttp3 mockwebserver, written from LumiApi's calls: sign-in codes,
// sessions (cookie tm_session), home feed, search, favourites, playlists, covers and streams.
// Its catalogue, users and sign-in codes are given by whoever starts it.
package online.welvinia.android.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

data class StubTrack(
    val id: Int,
    val title: String,
    val artist: String,
    val album: String? = null,
    val durationSeconds: Int = 180,
    val plays: Int = 0,
    val addedAt: Long = 0,
    val hasCover: Boolean = false,
)

data class StubUser(val id: Int, val username: String, val displayName: String, val role: String = "user")

data class StubPlaylist(val id: Int, val ownerId: Int, val title: String, val trackIds: List<Int>, val hasCover: Boolean = false)

/** [sectionSize]: how many tracks each home section holds. */
class LumiStubServer(private val catalogue: List<StubTrack>, private val sectionSize: Int = 10) {
    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = serve(request)
        }
    }
    private val codes = mutableMapOf<String, StubUser>()
    private val sessions = mutableMapOf<String, StubUser>()
    private val favorites = mutableMapOf<Int, LinkedHashSet<Int>>()
    private val playlists = mutableListOf<StubPlaylist>()

    /** Every request served, in order. */
    val requests: MutableList<RecordedRequest> = java.util.Collections.synchronizedList(mutableListOf())

    /** The address to give LumiApi (system property lumi.baseUrl), without the trailing slash. */
    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    fun start(): LumiStubServer = apply { server.start() }

    fun shutdown() = server.shutdown()

    /** A one-time sign-in code, as the bot hands it out. */
    @Synchronized
    fun issueCode(code: String, user: StubUser) { codes[code] = user }

    /** Opens a session without a code (a returning user); gives its token. */
    @Synchronized
    fun openSession(user: StubUser): String = UUID.randomUUID().toString().also { sessions[it] = user }

    /** Ends every session, as the backend does when they expire. */
    @Synchronized
    fun endSessions() = sessions.clear()

    @Synchronized
    fun addPlaylist(playlist: StubPlaylist) { playlists += playlist }

    @Synchronized
    fun like(user: StubUser, vararg trackIds: Int) { favorites.getOrPut(user.id) { LinkedHashSet() }.addAll(trackIds.toList()) }

    @Synchronized
    private fun serve(request: RecordedRequest): MockResponse {
        requests += request
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path == "/api/auth/exchange" && request.method == "POST") {
            val code = JSONObject(request.body.readUtf8()).optString("code")
            val user = codes.remove(code) ?: return error(400, "Код недействителен или уже использован")
            val token = openSession(user)
            return json(userJson(user)).addHeader("Set-Cookie", "tm_session=$token; Path=/; HttpOnly")
        }
        val user = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("tm_session=") }?.let { sessions[it.removePrefix("tm_session=")] }
            ?: return error(401, "Нужно войти заново")
        val liked = favorites.getOrPut(user.id) { LinkedHashSet() }
        val trackMatch = Regex("/api/tracks/(\\d+)/(favorite|cover|stream)").matchEntire(path)
        val playlistCover = Regex("/api/playlists/(\\d+)/cover").matchEntire(path)
        return when {
            path == "/api/me" -> json(userJson(user))
            path == "/api/home" -> {
                val popular = catalogue.sortedByDescending { it.plays }.take(sectionSize)
                val fresh = catalogue.sortedByDescending { it.addedAt }.take(sectionSize)
                val discover = catalogue.filter { it !in popular && it !in fresh && it.id !in liked }.take(sectionSize)
                json(JSONObject().put("popular", tracksJson(popular)).put("new", tracksJson(fresh)).put("discover", tracksJson(discover)))
            }
            path == "/api/favorites" -> json(tracksJson(liked.mapNotNull { id -> catalogue.find { it.id == id } }))
            path == "/api/search" -> {
                val q = url.queryParameter("q").orEmpty().trim().lowercase()
                val found = if (q.isEmpty()) emptyList() else catalogue.filter { t ->
                    listOfNotNull(t.title, t.artist, t.album).any { it.lowercase().contains(q) }
                }
                json(JSONObject().put("tracks", tracksJson(found)))
            }
            path == "/api/playlists" -> json(JSONObject().put("playlists", JSONArray(playlists.filter { it.ownerId == user.id }.map {
                JSONObject().put("id", it.id).put("title", it.title).put("track_count", it.trackIds.size).put("has_cover", it.hasCover)
            })))
            playlistCover != null -> {
                val p = playlists.find { it.id == playlistCover.groupValues[1].toInt() && it.ownerId == user.id }
                if (p?.hasCover == true) png(p.id) else error(404, "Обложки нет")
            }
            trackMatch != null -> {
                val track = catalogue.find { it.id == trackMatch.groupValues[1].toInt() } ?: return error(404, "Трек не найден")
                when (trackMatch.groupValues[2]) {
                    "favorite" -> when (request.method) {
                        "GET" -> json(JSONObject().put("favorited", track.id in liked))
                        "PUT" -> MockResponse().setResponseCode(204).also { liked += track.id }
                        "DELETE" -> MockResponse().setResponseCode(204).also { liked -= track.id }
                        else -> error(405, "Method not allowed")
                    }
                    "cover" -> if (track.hasCover) png(track.id) else error(404, "Обложки нет")
                    else -> MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav(track.id)))
                }
            }
            else -> error(404, "Not found")
        }
    }

    private fun userJson(u: StubUser) =
        JSONObject().put("id", u.id).put("username", u.username).put("display_name", u.displayName).put("role", u.role)

    private fun tracksJson(list: List<StubTrack>) = JSONArray(list.map { t ->
        JSONObject().put("id", t.id).put("title", t.title).put("artist", t.artist).put("album", t.album ?: "")
            .put("duration_seconds", t.durationSeconds).put("has_cover", t.hasCover)
    })

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, detail: String) = json(JSONObject().put("detail", detail)).setResponseCode(code)

    /** A 16×16 PNG, one colour per id. */
    private fun png(id: Int): MockResponse {
        val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(id * 40 % 256, 90, 200); fillRect(0, 0, 16, 16); dispose() }
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(out.toByteArray()))
    }

    /** Two seconds of 8 kHz mono 16-bit PCM: a tone whose pitch follows the id. */
    private fun wav(id: Int): ByteArray {
        val rate = 8000
        val samples = rate * 2
        val buf = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(samples * 2)
        val hz = 220.0 + id * 20
        for (i in 0 until samples) buf.putShort((Math.sin(2 * Math.PI * hz * i / rate) * 8000).toInt().toShort())
        return buf.array()
    }
}
