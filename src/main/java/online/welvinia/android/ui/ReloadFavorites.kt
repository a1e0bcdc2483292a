/*
 * Makes the same favorites() call as LoadFavorites, packaged as a separate task.
 */
package online.welvinia.android.ui

import kotlinx.coroutines.CoroutineScope
import online.welvinia.android.api.Track

// Fetch the favorites for display.
internal class ReloadFavorites(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> List<Track> {
    /**
     * Scope is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): List<Track> =
        activity.app.api.favorites()
}
