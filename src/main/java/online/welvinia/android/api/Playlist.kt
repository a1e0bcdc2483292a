/*
 * Playlist summary from the playlists endpoint; coverV is null when absent.
 */
package online.welvinia.android.api

data class Playlist(
    val id: Int,
    val title: String,
    val trackCount: Int,
    val hasCover: Boolean,
    val coverV: String? = null,
)
