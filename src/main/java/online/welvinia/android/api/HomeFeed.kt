/*
 * Holds the three home-endpoint track lists; any of them may be empty.
 */
package online.welvinia.android.api

data class HomeFeed(
    val popular: List<Track>,
    val newTracks: List<Track>,
    val discover: List<Track>,
)
