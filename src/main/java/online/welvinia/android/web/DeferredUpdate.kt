/*
 * Captures one snapshot of page playback values so it can be posted to a handler and replayed
 * later into WebPlaybackService.runDeferredUpdate.
 */
package online.welvinia.android.web

class DeferredUpdate(val service: WebPlaybackService, val title: String, val artist: String, val mediaId: String?, val seekable: Boolean, val playing: Boolean, val positionMs: Long, val coverUrl: String?, val durationMs: Long): Runnable {
    override fun run() = WebPlaybackService.runDeferredUpdate(service, title, artist, mediaId, seekable, playing, positionMs, coverUrl, durationMs)
}
