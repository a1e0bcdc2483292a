/*
 * Keeps one backend token in private shared preferences; every read goes straight to storage, and
 * assigning null, as clear does, removes the key.
 */
package online.welvinia.android.api

import android.content.Context
import androidx.core.content.edit

/** Голая сессия: только бэкенд-токен Lumi-аккаунта. */
class SessionStore(context: Context) {

    private val prefs = context.getSharedPreferences("lumi_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY, null)
        set(value) = prefs.edit { if (value == null) remove(KEY) else putString(KEY, value) }

    /**
     * Empty or whitespace-only tokens count as logged out.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    fun clear() { token = null }

    companion object { private const val KEY = "tm_session" }
}
