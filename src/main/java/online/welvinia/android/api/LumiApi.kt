/*
 * Wraps the backend's JSON endpoints in blocking OkHttp calls and turns the responses into the
 * app's model classes. A cookie jar links the session cookie to SessionStore: a response that sets
 * the cookie stores its token, and each request sends the stored token back. Until one is stored,
 * requests go out with no cookie. Each call reads the body as text and throws ApiException with
 * the status and a message from detail() on a non-success status; otherwise it parses the JSON.
 * The URL builders only format strings and make no request.
 */
package online.welvinia.android.api

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LumiApi(
    private val session: SessionStore,
) {
    /**
     * A JVM system property can override the base URL; otherwise the built-in default is used.
     */
    val baseUrl: String = System.getProperty("lumi.baseUrl") ?: "https://music-service.example"

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Only the tm_session cookie is kept; other cookies are dropped, and a response
            // without it leaves the stored token unchanged.
            val jwt = cookies.find { it.name == "tm_session" }
            if (jwt != null) session.token = jwt.value
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // With no stored token, the request carries no cookies at all.
            val token = session.token ?: return emptyList()
            // The cookie is rebuilt from the stored value on every request, so its attributes come
            // from here rather than from the server.
            return listOf(
                Cookie.Builder()
                    .name("tm_session")
                    .value(token)
                    .domain("music-service.example")
                    .path("/")
                    .httpOnly()
                    .secure()
                    .build(),
            )
        }
    }

    /**
     * 20 s to connect and 30 s per read; the calls below use execute(), so they block and must run
     * off the main thread.
     */
    val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun exchangeCode(code: String): UserMe {
        // Trimming keeps pasted whitespace out of the code that is sent.
        val body = JSONObject().put("code", code.trim()).toString()
        val req = Request.Builder()
            .url("$baseUrl/api/auth/exchange")
            .post(body.toRequestBody(jsonMedia))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw ApiException(resp.code, detail(text))
            // The cookie jar has already stored any session cookie from this response, even if
            // parsing here then fails.
            return parseUser(JSONObject(text))
        }
    }

    fun me(): UserMe {
        val req = Request.Builder().url("$baseUrl/api/me").get().build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw ApiException(resp.code, detail(text))
            return parseUser(JSONObject(text))
        }
    }

    fun home(): HomeFeed {
        val req = Request.Builder().url("$baseUrl/api/home").get().build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw ApiException(resp.code, detail(text))
            // A missing key gives null from optJSONArray, which parseTracks turns into an empty
            // list; the JSON key new fills newTracks.
            val o = JSONObject(text)
            return HomeFeed(
                popular = parseTracks(o.optJSONArray("popular")),
                newTracks = parseTracks(o.optJSONArray("new")),
                discover = parseTracks(o.optJSONArray("discover")),
            )
        }
    }

    fun favorites(): List<Track> {
        val req = Request.Builder().url("$baseUrl/api/favorites").get().build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw ApiException(resp.code, detail(text))
            // This endpoint is parsed as a top-level array, not an object.
            return parseTracks(JSONArray(text))
        }
    }

    @Throws(IOException::class, ApiException::class, JSONException::class)
    fun isFavorite(trackId: Int): Boolean {
        val req = Request.Builder().url("$baseUrl/api/tracks/$trackId/favorite").get().build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw ApiException(resp.code, detail(text))
            val o = JSONObject(text)
            // Reads favorited, then favorite, then false; for example {"favorite":true} gives true
            // and {} gives false.
            return o.optBoolean("favorited", o.optBoolean("favorite", false))
        }
    }

    fun setFavorite(trackId: Int, favorite: Boolean) {
        val b = Request.Builder().url("$baseUrl/api/tracks/$trackId/favorite")
        // Adding sends PUT with an empty body and no content type; removing sends DELETE.
        val req = if (favorite) {
            b.put("".toRequestBody(null)).build()
        } else {
            b.delete().build()
        }
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful && resp.code != 204) {
                // The body is read only on failure, to build the error message.
                throw ApiException(resp.code, detail(resp.body?.string() ?: ""))
            }
        }
    }

    fun search(query: String): List<Track> {
        // The trimmed query is form-encoded, so spaces become plus signs: "a b" is sent as q=a+b.
        val q = URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
        val req = Request.Builder().url("$baseUrl/api/search?q=$q").get().build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw ApiException(resp.code, detail(text))
            // API может вернуть { tracks: [...] } или массив напрямую
            val o = try {
                JSONObject(text)
            } catch (_: Exception) {
                null
            }
            return if (o != null && o.has("tracks")) {
                parseTracks(o.optJSONArray("tracks"))
            } else {
                parseTracks(JSONArray(text))
            }
        }
    }

    fun playlists(): List<Playlist> {
        val req = Request.Builder().url("$baseUrl/api/playlists").get().build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw ApiException(resp.code, detail(text))
            val arr = try {
                val o = JSONObject(text)
                // The playlists key is tried first, then items; a top-level array body fails
                // JSONObject and is parsed by the catch instead.
                o.optJSONArray("playlists") ?: o.optJSONArray("items") ?: JSONArray(text)
            } catch (_: Exception) {
                JSONArray(text)
            }
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Playlist(
                    id = o.getInt("id"),
                    title = o.optString("title"),
                    trackCount = o.optInt("track_count", o.optInt("tracks_count", 0)),
                    hasCover = o.optBoolean("has_cover"),
                    coverV = o.optString("cover_v").takeIf { it.isNotBlank() },
                )
            }
        }
    }

    fun playlistCoverUrl(id: Int): String = "$baseUrl/api/playlists/$id/cover"

    fun streamUrl(trackId: Int): String = "$baseUrl/api/tracks/$trackId/stream"

    fun coverUrl(trackId: Int): String = "$baseUrl/api/tracks/$trackId/cover"

    private fun parseUser(o: JSONObject) = UserMe(
        id = o.getInt("id"),
        displayName = o.optString("display_name", o.optString("username", "User")),
        role = o.optString("role", "user"),
    )

    private fun parseTracks(arr: JSONArray?): List<Track> {
        // A null array, as from a missing key, yields an empty list.
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Track(
                id = o.getInt("id"),
                title = o.optString("title"),
                artist = o.optString("artist"),
                album = o.optString("album").takeIf { it.isNotBlank() },
                durationSeconds = o.optInt("duration_seconds"),
                hasCover = o.optBoolean("has_cover"),
            )
        }
    }

    /**
     * Prefers the server's detail field: {"detail":"Bad code"} gives Bad code, a JSON object
     * without detail returns the whole text, plain text such as Not found is returned unchanged,
     * and an empty body becomes error.
     */
    private fun detail(text: String): String =
        try {
            JSONObject(text).optString("detail", text.ifBlank { "error" })
        } catch (_: Exception) {
            text.ifBlank { "error" }
        }
}
