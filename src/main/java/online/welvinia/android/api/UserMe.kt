/*
 * Immutable account record whose role falls back to "user" when not supplied.
 */
package online.welvinia.android.api

data class UserMe(
    val id: Int,
    val displayName: String,
    val role: String = "user",
)
