/*
 * Wraps the playlists request as a callable suspend task.
 */
package online.welvinia.android.ui

import kotlinx.coroutines.CoroutineScope
import online.welvinia.android.api.Playlist

internal class LoadPlaylists(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> List<Playlist> {
    /**
     * Scope is unused; the list comes straight from playlists().
     */
    override suspend fun invoke(scope: CoroutineScope): List<Playlist> = activity.app.api.playlists()
}
