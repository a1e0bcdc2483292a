/*
 * Runs a track search for a query fixed when the task is built.
 */
package online.welvinia.android.ui

import kotlinx.coroutines.CoroutineScope
import online.welvinia.android.api.Track

internal class SearchTracks(
    private val activity: MainActivity,
    private val q: String
) : suspend (CoroutineScope) -> List<Track> {
    /**
     * The query q is passed on unchanged; scope is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): List<Track> = activity.app.api.search(q)
}
