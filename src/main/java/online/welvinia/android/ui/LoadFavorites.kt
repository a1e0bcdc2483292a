/*
 * Wraps the favorites request as a callable suspend task.
 */
package online.welvinia.android.ui

import kotlinx.coroutines.CoroutineScope
import online.welvinia.android.api.Track

internal class LoadFavorites(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> List<Track> {
    /**
     * The scope argument is ignored; only the API call runs.
     */
    override suspend fun invoke(scope: CoroutineScope): List<Track> = activity.app.api.favorites()
}
