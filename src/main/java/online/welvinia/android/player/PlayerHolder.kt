package online.welvinia.android.player

import android.content.ComponentName
import android.content.Context

import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import online.welvinia.android.LumiApp
import online.welvinia.android.api.Track

object PlayerHolder {
    private var controllerFuture: ListenableFuture<MediaController>? = null
    var controller: MediaController? = null
        private set
    /** The track list the current queue was built from, index-aligned with it. */
    var queue: List<Track> = emptyList()
        private set

    /**
     * Main.immediate keeps controller calls on the main thread; after the IO block the lane
     * resumes here.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main.immediate)
    /** The cover lane of the latest queue; an older queue's lane is cancelled. */
    private var coverJob: Job? = null

    fun ensure(context: Context, onReady: (MediaController) -> Unit = {}) {
        // Already connected: onReady runs at once and no new controller is built.
        controller?.let { onReady(it); return }
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        controllerFuture = future
        future.addListener({
            // The listener runs only once the future is done, so get() does not block.
            controller = future.get()
            onReady(controller!!)
        }, MoreExecutors.directExecutor())
    }

    /** Loads a queue and starts it at once on items without art, then fetches
     *  the covers in the background and swaps them into the live queue,
     *  keeping the current item, playback position and play state. */
    fun playQueue(context: Context, tracks: List<Track>, startIndex: Int) {
        val app = context.applicationContext as LumiApp
        queue = tracks
        // coerceAtLeast keeps the upper bound at 0 for an empty list, since coerceIn throws when
        // max is below min; 7 with 5 tracks gives 4.
        val safeIndex = startIndex.coerceIn(0, (tracks.size - 1).coerceAtLeast(0))
        ensure(context) { mc ->
            // Instant start: items without art, so playback does not wait
            // for any cover download.
            val basic = tracks.map { PlaybackService.mediaItemFor(app, it) }
            mc.setMediaItems(basic, safeIndex, 0L)
            mc.prepare()
            mc.play()
            // Announce the queue change inside the app.
            context.sendBroadcast(android.content.Intent(
                "online.welvinia.android.QUEUE_CHANGED").setPackage(context.packageName))
            // Let the service pick up artwork for the current item.
            PlaybackService.instance?.ensureArtworkForCurrent()

            // Background lane: download the covers one after another, then
            // swap in a queue that keeps the live item, position and play state.
            coverJob?.cancel()
            coverJob = mainScope.launch {
                val withArt = withContext(Dispatchers.IO) {
                    tracks.map { t ->
                        val art = if (t.hasCover) PlaybackService.downloadCoverBytes(app, t.id) else null
                        PlaybackService.mediaItemFor(app, t, art)
                    }
                }
                // The user may have skipped while covers downloaded, so the live index is read now
                // and clamped to the new list; an empty list gives 0.
                val idx = mc.currentMediaItemIndex.coerceIn(0, withArt.lastIndex.coerceAtLeast(0))
                val pos = mc.currentPosition
                // Read before setMediaItems replaces the items, so the old play state is restored
                // afterwards.
                val wasPlaying = mc.isPlaying
                mc.setMediaItems(withArt, idx, pos)
                mc.prepare()
                if (wasPlaying) mc.play()
                PlaybackService.instance?.let {
                    currentTrack()
                }
            }
        }
    }

    fun currentTrack(): Track? {
        val mc = controller ?: return null
        // mediaId is parsed as a track id; an id that does not parse gives null.
        val id = mc.currentMediaItem?.mediaId?.toIntOrNull() ?: return null
        return queue.firstOrNull { it.id == id }
    }

    fun release() {
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        // Cleared so a later ensure builds a fresh controller.
        controller = null
    }
}
