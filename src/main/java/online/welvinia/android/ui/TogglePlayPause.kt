package online.welvinia.android.ui

import androidx.media3.session.MediaController

// Toggles between play and pause on the controller.
internal object TogglePlayPause : (MediaController) -> Unit {
    /**
     * Keyed on isPlaying, so a player that is buffering with playWhenReady set gets play(), not
     * pause().
     */
    override fun invoke(c: MediaController) {
        if (c.isPlaying) c.pause() else c.play()
    }
}
