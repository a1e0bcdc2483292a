/*
 * Wraps the current-user request as a callable suspend task.
 */
package online.welvinia.android.ui

import kotlinx.coroutines.CoroutineScope
import online.welvinia.android.api.UserMe

internal class LoadUser(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> UserMe {
    /**
     * Scope is unused; the result comes straight from me().
     */
    override suspend fun invoke(scope: CoroutineScope): UserMe = activity.app.api.me()
}
