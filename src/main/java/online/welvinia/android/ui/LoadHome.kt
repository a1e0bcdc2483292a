/*
 * Wraps the home feed request as a callable suspend task.
 */
package online.welvinia.android.ui

import kotlinx.coroutines.CoroutineScope
import online.welvinia.android.api.HomeFeed

internal class LoadHome(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> HomeFeed {
    /**
     * Scope is unused; the feed comes straight from home().
     */
    override suspend fun invoke(scope: CoroutineScope): HomeFeed = activity.app.api.home()
}
