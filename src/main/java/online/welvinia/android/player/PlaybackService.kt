/*
 * Runs an ExoPlayer inside a media3 MediaSession and adds one custom command, a favorite toggle,
 * which shows in the notification as a heart button. onCreate builds the player, whose streams go
 * through the app's OkHttp client. It then builds the session with a callback that accepts
 * controllers with the default commands plus the toggle, and publishes the service in instance;
 * onDestroy clears instance first. A toggle sent from a controller is passed on as a broadcast
 * limited to this package, and setFavorited swaps the button's icon and label. The companion turns
 * a Track into a MediaItem and fetches cover bytes, which ensureArtworkForCurrent later adds to
 * the current item on the main thread.
 */
package online.welvinia.android.player

import android.content.Intent
import android.os.Bundle

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

import online.welvinia.android.LumiApp
import online.welvinia.android.R
import online.welvinia.android.api.Track

/** Плеер приложения: ExoPlayer за media3-сессией, с сердцем в уведомлении. */
class PlaybackService : MediaSessionService() {

    /**
     * Set in onCreate, so touching player or session before onCreate throws.
     */
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaSession
    /**
     * SupervisorJob keeps one failed cover job from cancelling the others; onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val callback = object : MediaSession.Callback {
        // Without favoriteCommand among the available commands, controllers could not send the
        // heart button's command.
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon().add(favoriteCommand).build())
                .build()

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // Only the toggle action does anything, yet every custom command gets a success
            // result; setPackage keeps the broadcast inside this app.
            if (customCommand.customAction == ACTION_TOGGLE_FAVORITE) {
                sendBroadcast(Intent(ACTION_TOGGLE_FAVORITE).setPackage(packageName))
            }
            // The future is already complete, so success is reported before any receiver has
            // handled the broadcast.
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    override fun onCreate() {
        super.onCreate()
        val app = application as LumiApp
        // Streams use the same client instance as downloadCoverBytes; true lets the player handle
        // audio focus for music content.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(app.api.client)))
            .setAudioAttributes(AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            .build()
        // The session starts with the heart in its not-favorited state.
        session = MediaSession.Builder(this, player)
            .setCallback(callback)
            .setCustomLayout(listOf(heartButton(false)))
            .build()
        // Set only after player and session exist, so code reaching the service through instance
        // finds both initialised.
        instance = this
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = session

    /** Puts the cover into the current item when it has none, without touching playback. */
    fun ensureArtworkForCurrent() {
        val item = player.currentMediaItem ?: return
        if (item.mediaMetadata.artworkData != null) return
        // mediaId holds the track id written by mediaItemFor, and an id that is not an integer
        // ends the method here.
        val id = item.mediaId.toIntOrNull() ?: return
        val app = application as LumiApp
        scope.launch {
            // The download runs on IO, and a null result (any failure) leaves the item unchanged.
            val art = withContext(Dispatchers.IO) { downloadCoverBytes(app, id) } ?: return@launch
            // The player is read again after the suspension because it may have moved on; if the
            // current id differs, the bytes are dropped rather than attached to another track.
            val index = player.currentMediaItemIndex
            val current = player.currentMediaItem ?: return@launch
            if (current.mediaId != item.mediaId) return@launch
            player.replaceMediaItem(index, current.buildUpon()
                .setMediaMetadata(current.mediaMetadata.buildUpon()
                    .setArtworkData(art, MediaMetadata.PICTURE_TYPE_FRONT_COVER).build())
                .build())
        }
    }

    /** The heart of the notification. */
    fun setFavorited(favorited: Boolean) {
        // Both states send the same command, so this method only changes the icon and label, and
        // whatever receives the broadcast decides what the toggle means.
        session.setCustomLayout(listOf(heartButton(favorited)))
    }

    private fun heartButton(favorited: Boolean): CommandButton =
        CommandButton.Builder()
            .setDisplayName(if (favorited) "Убрать из избранного" else "В избранное")
            .setIconResId(if (favorited) R.drawable.ic_notif_heart_on else R.drawable.ic_notif_heart_off)
            .setSessionCommand(favoriteCommand)
            .build()

    override fun onDestroy() {
        // Cleared first, so code reading instance gets null rather than a service whose player is
        // being released.
        instance = null
        // Cancelling before release keeps a pending cover job from resuming and calling
        // replaceMediaItem on a released player.
        scope.cancel()
        session.release()
        player.release()
        super.onDestroy()
    }

    companion object {
        const val ACTION_TOGGLE_FAVORITE = "online.welvinia.android.TOGGLE_FAVORITE"
        private val favoriteCommand = SessionCommand(ACTION_TOGGLE_FAVORITE, Bundle.EMPTY)

        /**
         * Only the service itself can set this, in onCreate and onDestroy.
         */
        var instance: PlaybackService? = null
            private set

        /**
         * The id is stored as a string, which ensureArtworkForCurrent parses back; without art the
         * item carries no artwork until ensureArtworkForCurrent adds it.
         */
        fun mediaItemFor(app: LumiApp, track: Track, art: ByteArray? = null): MediaItem {
            val meta = MediaMetadata.Builder()
                .setTitle(track.title)
                .setArtist(track.artist)
                .setAlbumTitle(track.album)
            if (art != null) meta.setArtworkData(art, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            return MediaItem.Builder()
                .setMediaId(track.id.toString())
                .setUri(app.api.streamUrl(track.id))
                .setMediaMetadata(meta.build())
                .build()
        }

        /**
         * A blocking network call, so callers must run it off the main thread, as
         * ensureArtworkForCurrent does; an exception, a non-success status or a missing body all
         * give null, and use closes the response.
         */
        fun downloadCoverBytes(app: LumiApp, id: Int): ByteArray? =
            try {
                val req = Request.Builder().url(app.api.coverUrl(id)).get().build()
                app.api.client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) resp.body?.bytes() else null
                }
            } catch (_: Exception) {
                null
            }
    }
}
