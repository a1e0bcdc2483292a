package online.welvinia.android.web

class WebPlaybackServiceLambda0(val s: WebPlaybackService, val title: String, val artist: String, val url: String?, val seekable: Boolean, val playing: Boolean, val positionMs: Long, val coverUrl: String?, val durationMs: Long): Runnable {
    override fun run() = WebPlaybackService.runDeferredUpdate(s, title, artist, url, seekable, playing, positionMs, coverUrl, durationMs)
}
