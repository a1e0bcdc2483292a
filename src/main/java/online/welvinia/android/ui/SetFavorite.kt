/*
 * Sends a favorite on/off change for one track.
 */
package online.welvinia.android.ui

import kotlinx.coroutines.CoroutineScope
import online.welvinia.android.api.Track

// Set or clear a favorite.
internal class SetFavorite(
    private val activity: MainActivity,
    private val t: Track,
    private val want: Boolean
) : suspend (CoroutineScope) -> Unit {
    /**
     * Only the track's id and want are sent; scope is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        activity.app.api.setFavorite(t.id, want)
    }
}
