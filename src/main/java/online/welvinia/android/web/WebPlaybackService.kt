/*
 * Mirrors playback from a web page into a media session and a custom media notification. Sync
 * intents carry the page's state into applySync, which stores it, picks cover art, posts a
 * DeferredUpdate for the session and refreshes the notification. Taps on notification buttons come
 * back as service intents, and session transport callbacks fire directly; both become text
 * commands passed through the static route that setBridge installs. The static instance is set in
 * onCreate and cleared in onDestroy, and deferred updates check it before touching the session.
 * The cover fields are shared with the LoadCover coroutines launched from applySync.
 */
package online.welvinia.android.web

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import online.welvinia.android.R

/** Уведомление и медиасессия для музыки, которая играет на сайте внутри WebMainActivity. */
class WebPlaybackService : Service() {

    /**
     * Timeouts bound each request: 15 seconds to connect and 20 seconds per read.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Raised on every cover URL change in applySync and passed to each LoadCover launch, so each
     * load carries the epoch that was current when it started.
     */
    var coverEpoch = 0
    /**
     * Starts null, so the first sync always counts as a change, even one with a blank cover.
     */
    var coverUrl: String? = null
    /**
     * applySync only reads this set: a URL found here gets the placeholder at once, without a
     * launch.
     */
    val failedCovers = mutableSetOf<String>()
    /**
     * Stays null until a cover is chosen; the notification and the session metadata fall back to
     * placeholderBitmap while it is null.
     */
    var coverBitmap: Bitmap? = null
    /** Stand-in cover art: a plain grey square, as ic_cover_placeholder. */
    val placeholderBitmap: Bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF6B7280.toInt()) }

    /**
     * This default title matches the one onStartCommand uses when the title extra is missing.
     */
    private var title = "Lumi"
    private var artist = ""
    private var playing = false
    private var favorite = false
    /**
     * A built key always contains separators and so never equals this initial value, which makes
     * the first pushNotification post.
     */
    private var lastNotificationKey = ""

    /**
     * SupervisorJob keeps one failed cover launch from cancelling the others; Dispatchers.Main
     * starts each launch on the main thread. onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Posts DeferredUpdate runnables; onDestroy removes everything still queued on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var session: MediaSession

    override fun onCreate() {
        super.onCreate()
        // Each transport control becomes a page command; a seek carries its position in
        // milliseconds, for example "seek:30000".
        session = MediaSession(this, "LumiWeb").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = send("play")
                override fun onPause() = send("pause")
                override fun onSkipToNext() = send("next")
                override fun onSkipToPrevious() = send("prev")
                override fun onSeekTo(pos: Long) = send("seek:$pos")
            })
            isActive = true
        }
        // Set last, once the session exists, because runDeferredUpdate reaches the session through
        // this reference.
        instance = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null or unknown action does nothing, and START_NOT_STICKY is still returned.
        when (intent?.action) {
            ACTION_SYNC -> {
                // Missing extras fall back to defaults: not playing, position and duration 0, not
                // a favourite, and empty cover and track id.
                applySync(
                    intent.getStringExtra("title") ?: "Lumi",
                    intent.getStringExtra("artist") ?: "",
                    intent.getBooleanExtra("playing", false),
                    intent.getLongExtra("position_ms", 0L),
                    intent.getLongExtra("duration_ms", 0L),
                    intent.getBooleanExtra("favorite", false),
                    intent.getStringExtra("cover") ?: "",
                    intent.getStringExtra("track_id") ?: "",
                )
                // Built after applySync, so the foreground notification already shows the state
                // just applied.
                startForeground(NOTIFICATION_ID, buildNotification())
            }
            ACTION_STOP -> {
                // The notification is removed before the service stops itself.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            // Toggles using the last synced playing flag, not the session's state.
            ACTION_PLAY_PAUSE -> send(if (playing) "pause" else "play")
            ACTION_NEXT -> send("next")
            ACTION_PREV -> send("prev")
            ACTION_FAVORITE -> send("favorite")
        }
        // After the system kills the service it is not recreated; only the next sync intent starts
        // it again.
        return START_NOT_STICKY
    }

    /**
     * Example: the first sync with cover "" differs from the null coverUrl, so the epoch goes to 1
     * and the placeholder is used. A later sync with the same "" leaves the epoch and the bitmap
     * unchanged.
     */
    fun applySync(title: String, artist: String, playing: Boolean, pos: Long, dur: Long, favorite: Boolean, cover: String, trackId: String) {
        this.title = title
        this.artist = artist
        this.playing = playing
        this.favorite = favorite
        if (cover != coverUrl) {
            coverEpoch++
            coverUrl = cover
            // Blank or known-failed URLs get the placeholder at once and make no request.
            if (cover.isBlank() || cover in failedCovers) {
                coverBitmap = placeholderBitmap
            } else {
                scope.launch(block = LoadCover(coverEpoch, this, cover))
            }
        }
        // The session update runs later on the main looper, from values captured now. A duration
        // of 0 means seeking is not offered, and a blank track id or cover becomes null.
        mainHandler.post(DeferredUpdate(this, title, artist, trackId.ifBlank { null }, dur > 0, playing, pos, cover.ifBlank { null }, dur))
        // Position and duration are not part of the notification key, so syncs that change only
        // progress do not repost.
        pushNotification(false)
    }

    /** Posts the notification; unless forced, only when what it shows has changed. */
    fun pushNotification(force: Boolean) {
        // identityHashCode tracks the bitmap object, not its pixels: assigning a new Bitmap
        // changes the key even if it looks the same, while reusing the same object leaves the key
        // unchanged.
        val key = "$title|$artist|$playing|$favorite|${System.identityHashCode(coverBitmap)}"
        if (!force && key == lastNotificationKey) return
        lastNotificationKey = key
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): android.app.Notification {
        // Checked on every build, so a change of night mode shows up on the next notification
        // post.
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val views = RemoteViews(packageName, if (night) R.layout.notif_lumi_media_dark else R.layout.notif_lumi_media).apply {
            setTextViewText(R.id.notif_title, title)
            setTextViewText(R.id.notif_artist, artist)
            setImageViewBitmap(R.id.notif_cover, coverBitmap ?: placeholderBitmap)
            setImageViewResource(R.id.notif_play, if (playing) R.drawable.ic_notif_pause else R.drawable.ic_notif_play)
            setImageViewResource(R.id.notif_fav, if (favorite) R.drawable.ic_heart_notif_on else R.drawable.ic_heart_notif_off)
            // Each button fires a service intent built by action(), which comes back into
            // onStartCommand.
            setOnClickPendingIntent(R.id.notif_play, action(ACTION_PLAY_PAUSE))
            setOnClickPendingIntent(R.id.notif_next, action(ACTION_NEXT))
            setOnClickPendingIntent(R.id.notif_prev, action(ACTION_PREV))
            setOnClickPendingIntent(R.id.notif_fav, action(ACTION_FAVORITE))
        }
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new one.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, WebMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_lumi)
            .setContentTitle(title)
            .setContentText(artist)
            .setCustomContentView(views)
            .setContentIntent(open)
            .setOngoing(playing)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    /**
     * Using the action's hashCode as the request code gives each button its own PendingIntent, so
     * the buttons do not overwrite each other.
     */
    private fun action(name: String): PendingIntent =
        PendingIntent.getService(this, name.hashCode(), Intent(this, WebPlaybackService::class.java).setAction(name),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * With no bridge set, the command is silently dropped.
     */
    private fun send(cmd: String) {
        route?.invoke(cmd)
    }

    override fun onDestroy() {
        // Cleared first, so any DeferredUpdate still running returns early; queued callbacks are
        // then removed before the session is released.
        instance = null
        scope.cancel()
        mainHandler.removeCallbacksAndMessages(null)
        session.release()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "lumi_web_playback_v2"
        const val NOTIFICATION_ID = 42
        const val ACTION_SYNC = "online.welvinia.android.web.SYNC"
        const val ACTION_STOP = "online.welvinia.android.web.STOP"
        const val ACTION_PLAY_PAUSE = "online.welvinia.android.web.PLAY_PAUSE"
        const val ACTION_NEXT = "online.welvinia.android.web.NEXT"
        const val ACTION_PREV = "online.welvinia.android.web.PREV"
        const val ACTION_FAVORITE = "online.welvinia.android.web.FAVORITE"

        /**
         * Only onCreate and onDestroy change this value.
         */
        var instance: WebPlaybackService? = null
            private set

        /** The activity's route to the page: a command in, `window.__lumiAndroid.handle(cmd)` out. */
        private var route: ((String) -> Unit)? = null

        /**
         * Passing null detaches the page; later commands are then dropped.
         */
        fun setBridge(bridge: ((String) -> Unit)?) {
            route = bridge
        }

        /** Puts the page's state into the media session (posted through DeferredUpdate). */
        fun runDeferredUpdate(
            service: WebPlaybackService, title: String, artist: String, mediaId: String?, seekable: Boolean,
            playing: Boolean, positionMs: Long, coverUrl: String?, durationMs: Long,
        ) {
            // Skips updates posted by a service that has since been destroyed or replaced.
            if (instance !== service) return
            val meta = MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadata.METADATA_KEY_ART_URI, coverUrl)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, service.coverBitmap ?: service.placeholderBitmap)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
                .build()
            // Play, pause and skip are always offered; seeking is added only when a duration is
            // known.
            var actions = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
                PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS
            if (seekable) actions = actions or PlaybackState.ACTION_SEEK_TO
            val state = PlaybackState.Builder()
                .setActions(actions)
                .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, positionMs, if (playing) 1f else 0f)
                .build()
            service.session.setMetadata(meta)
            service.session.setPlaybackState(state)
        }
    }
}
