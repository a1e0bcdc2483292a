/*
 * Closed set of row kinds one feed list renders, letting a when over FeedItem handle every case
 * without an else branch.
 */
package online.welvinia.android.ui

import online.welvinia.android.api.Playlist
import online.welvinia.android.api.Track

sealed class FeedItem {
    data class Back(val label: String) : FeedItem()
    data class Section(val title: String, val action: String? = null) : FeedItem()
    data class Hub(val id: String, val title: String, val subtitle: String, val iconRes: Int) : FeedItem()
    data class PlaylistTile(val playlist: Playlist) : FeedItem()
    /**
     * Keeps the whole queue and this track's position in it, so playback can start from this row.
     */
    data class TrackRow(val track: Track, val queue: List<Track>, val index: Int) : FeedItem()
}
