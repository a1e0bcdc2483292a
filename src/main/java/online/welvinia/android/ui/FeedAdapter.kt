/*
 * Turns a flat list of FeedItem values into RecyclerView rows of five kinds: back link, section
 * header, hub tile, track row and playlist tile. Callers replace the whole content through submit.
 * getItemViewType maps each item class to a number, onCreateViewHolder inflates the layout for
 * that number, and onBindViewHolder casts the holder back by item class, so these three mappings
 * must stay in step. The click callbacks given to the constructor are handed to each holder on
 * every bind. Covers are loaded with Coil from URLs built by the application's api object.
 */
package online.welvinia.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.RoundedCornersTransformation

import online.welvinia.android.LumiApp
import online.welvinia.android.R
import online.welvinia.android.api.Playlist
import online.welvinia.android.api.Track

/** Плоская лента: заголовки-секции, плитки разделов, треки, плейлисты и «назад». */
class FeedAdapter(
    private val onBack: () -> Unit,
    private val onHub: (FeedItem.Hub) -> Unit,
    private val onPlay: (List<Track>, Int) -> Unit,
    private val onPlaylist: (Playlist) -> Unit = {},
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Owned by the adapter and changed only through submit.
    private val items = mutableListOf<FeedItem>()

    // Copies the elements, so later changes to the caller's list do not appear until submit is
    // called again; an empty list clears the feed.
    fun submit(list: List<FeedItem>) {
        items.clear()
        items.addAll(list)
        // Rebinds every visible row, because the change is not computed item by item.
        notifyDataSetChanged()
    }

    // These numbers must match the branches in onCreateViewHolder. Code 3 has no branch of its own
    // and reaches the else branch, which builds the track holder.
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is FeedItem.Back -> 0
        is FeedItem.Section -> 1
        is FeedItem.Hub -> 2
        is FeedItem.TrackRow -> 3
        is FeedItem.PlaylistTile -> 4
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> BackVH(inf.inflate(R.layout.item_back_row, parent, false))
            1 -> SectionVH(inf.inflate(R.layout.item_section_row, parent, false))
            2 -> HubVH(inf.inflate(R.layout.item_hub, parent, false))
            4 -> PlaylistVH(inf.inflate(R.layout.item_playlist_tile, parent, false))
            else -> TrackVH(inf.inflate(R.layout.item_track, parent, false))
        }
    }

    override fun getItemCount(): Int = items.size

    // The casts hold only because the holder was created from this item's view type; a mismatched
    // mapping would throw ClassCastException here.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val it = items[position]) {
            is FeedItem.Back -> (holder as BackVH).bind(it, onBack)
            is FeedItem.Section -> (holder as SectionVH).bind(it)
            is FeedItem.Hub -> (holder as HubVH).bind(it, onHub)
            is FeedItem.TrackRow -> (holder as TrackVH).bind(it, onPlay)
            is FeedItem.PlaylistTile -> (holder as PlaylistVH).bind(it, onPlaylist)
        }
    }

    class BackVH(v: View) : RecyclerView.ViewHolder(v) {
        private val label: TextView = v.findViewById(R.id.backLabel)
        fun bind(item: FeedItem.Back, onBack: () -> Unit) {
            label.text = item.label
            // Holders are recycled, so the listener is set again on each bind so that a click
            // reaches the current item's callback.
            itemView.setOnClickListener { onBack() }
        }
    }

    class SectionVH(v: View) : RecyclerView.ViewHolder(v) {
        private val title: TextView = v.findViewById(R.id.sectionTitle)
        private val action: TextView = v.findViewById(R.id.sectionAction)
        fun bind(item: FeedItem.Section) {
            title.text = item.title
            // Both branches set visibility because a recycled view may still show the previous
            // header's action. GONE also frees the space the action took.
            if (item.action != null) {
                action.visibility = View.VISIBLE
                action.text = item.action
            } else {
                action.visibility = View.GONE
            }
        }
    }

    class HubVH(v: View) : RecyclerView.ViewHolder(v) {
        private val icon: ImageView = v.findViewById(R.id.hubIcon)
        private val title: TextView = v.findViewById(R.id.hubTitle)
        private val subtitle: TextView = v.findViewById(R.id.hubSubtitle)
        fun bind(item: FeedItem.Hub, onHub: (FeedItem.Hub) -> Unit) {
            icon.setImageResource(item.iconRes)
            title.text = item.title
            subtitle.text = item.subtitle
            itemView.setOnClickListener { onHub(item) }
        }
    }

    /** Плитка плейлиста. */
    class PlaylistVH(v: View) : RecyclerView.ViewHolder(v) {
        private val cover: ImageView = v.findViewById(R.id.cover)
        private val title: TextView = v.findViewById(R.id.title)
        private val subtitle: TextView = v.findViewById(R.id.subtitle)

        fun bind(item: FeedItem.PlaylistTile, onPlaylist: (Playlist) -> Unit) {
            val p = item.playlist
            val app = itemView.context.applicationContext as LumiApp
            title.text = p.title
            subtitle.text = formatTracks(p.trackCount)
            // Without a cover, no request is made and the placeholder is set directly.
            if (p.hasCover) {
                cover.load(app.api.playlistCoverUrl(p.id)) {
                    crossfade(true)
                    transformations(RoundedCornersTransformation(24f))
                    placeholder(R.drawable.ic_cover_placeholder)
                    error(R.drawable.ic_cover_placeholder)
                }
            } else {
                cover.setImageResource(R.drawable.ic_cover_placeholder)
            }
            // Captures this bind's playlist, replacing any listener left from an earlier item.
            itemView.setOnClickListener { onPlaylist(p) }
        }
    }

    class TrackVH(v: View) : RecyclerView.ViewHolder(v) {
        private val cover: ImageView = v.findViewById(R.id.cover)
        private val title: TextView = v.findViewById(R.id.title)
        private val artist: TextView = v.findViewById(R.id.artist)

        fun bind(item: FeedItem.TrackRow, onPlay: (List<Track>, Int) -> Unit) {
            val t = item.track
            val app = itemView.context.applicationContext as LumiApp
            title.text = t.title
            // For example, an artist named X and 185 seconds gives "X · 3:05".
            artist.text = "${t.artist} \u00b7 ${formatDuration(t.durationSeconds)}"
            if (t.hasCover) {
                cover.load(app.api.coverUrl(t.id)) {
                    crossfade(true)
                    transformations(RoundedCornersTransformation(16f))
                    placeholder(R.drawable.ic_cover_placeholder)
                    error(R.drawable.ic_cover_placeholder)
                }
            } else {
                // The fallback for a track without a cover is ic_nav_library, not the placeholder
                // used while loading or on error.
                cover.setImageResource(R.drawable.ic_nav_library)
            }
            // Passes the whole queue together with this row's index, not just the single track.
            itemView.setOnClickListener { onPlay(item.queue, item.index) }
        }
    }

    companion object {
        /**
         * Minutes are not capped and seconds are padded to two digits. For example, 185 gives
         * "3:05" and 3600 gives "60:00".
         */
        fun formatDuration(sec: Int): String = "%d:%02d".format(sec / 60, sec % 60)

        /**
         * Chooses the Russian plural form from the last one and two digits. 1 and 21 give "трек";
         * 2, 3, 4 and 22 give "трека". 11 gives "треков" because mod100 is 11, 112 gives "треков"
         * because mod100 is 12, and 0, 5 and 15 also give "треков".
         */
        fun formatTracks(n: Int): String {
            val mod10 = n % 10
            val mod100 = n % 100
            val word = when {
                mod10 == 1 && mod100 != 11 -> "трек"
                mod10 in 2..4 && !(mod100 in 12..14) -> "трека"
                else -> "треков"
            }
            return "$n $word"
        }
    }
}
