/*
 * Immutable track record; album may be absent and durationSeconds is a whole-second length.
 */
package online.welvinia.android.api

data class Track(
    val id: Int,
    val title: String,
    val artist: String,
    val album: String?,
    val durationSeconds: Int,
    val hasCover: Boolean,
)
