/*
 * Sets up app-wide state when the process starts: one SessionStore, one LumiApi built on it (both
 * exposed read-only), and a silent playback notification channel. It also supplies Coil's image
 * loader, which reuses the API's OkHttp client.
 */
package online.welvinia.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import coil.ImageLoader
import coil.ImageLoaderFactory
import online.welvinia.android.api.LumiApi
import online.welvinia.android.api.SessionStore

class LumiApp : Application(), ImageLoaderFactory {
    lateinit var session: SessionStore
        private set
    lateinit var api: LumiApi
        private set

    override fun onCreate() {
        super.onCreate()
        session = SessionStore(this)
        // The API's cookie jar reads and writes this session, so session must be assigned first.
        api = LumiApi(session)
        ensurePlaybackChannel()
    }

    private fun ensurePlaybackChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            "lumi_web_playback_v2",
            "Lumi плеер",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Управление музыкой Lumi"
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Reads the lateinit api, so this relies on onCreate having run; the shared client sends the
     * session cookie with image requests.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(api.client)
            .crossfade(true)
            .build()
}
