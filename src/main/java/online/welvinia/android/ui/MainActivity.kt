/*
 * Builds the app's single main screen. It has a bottom-tab feed (home, search, library,
 * favorites), a header, a mini player and a favorite toggle. onCreate binds the views and wires
 * every click to one of the show* methods, which rebuild the header and hand a fresh FeedItem list
 * to FeedAdapter. Track data is fetched once in loadAll on the IO dispatcher and cached in fields,
 * and the library views are rebuilt from that cache. The mini player stays in sync through a 500
 * ms progress tick, a Player.Listener and a broadcast receiver, and onDestroy tears all three
 * down.
 */
package online.welvinia.android.ui

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.RoundedCornersTransformation

import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import online.welvinia.android.LumiApp
import online.welvinia.android.R
import online.welvinia.android.api.Playlist
import online.welvinia.android.api.Track
import online.welvinia.android.player.PlaybackService
import online.welvinia.android.player.PlayerHolder

class MainActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate, before the login check, so it is set even when the activity
     * finishes at once for a logged-out session.
     */
    internal lateinit var app: LumiApp

    // Header
    private lateinit var headerTitle: TextView
    private lateinit var headerSubtitle: TextView
    private lateinit var btnHeaderAction: ImageButton
    private lateinit var btnProfile: ImageButton
    private lateinit var chipScroll: HorizontalScrollView
    private lateinit var chipRow: LinearLayout
    private lateinit var searchInput: EditText

    // Content
    private lateinit var trackList: RecyclerView
    private lateinit var emptyText: TextView

    // Mini player
    private lateinit var miniPlayer: LinearLayout
    private lateinit var nowTitle: TextView
    private lateinit var nowArtist: TextView
    private lateinit var nowCover: ImageView
    private lateinit var btnPlay: ImageButton
    private lateinit var miniProgress: ProgressBar

    private lateinit var bottomNav: BottomNavigationView

    private lateinit var adapter: FeedAdapter

    // Data
    private var homePopular: List<Track> = emptyList()
    private var homeNew: List<Track> = emptyList()
    private var homeDiscover: List<Track> = emptyList()
    private var favorites: List<Track> = emptyList()
    private var playlists: List<Playlist> = emptyList()
    /**
     * Holds the ids of the favorites list, so favorite checks on the current track don't scan the
     * list. toggleCurrentFavorite changes it before the server confirms, so it can briefly differ
     * from favorites.
     */
    private val favoriteIds = mutableSetOf<Int>()
    private var userName: String = ""
    /**
     * Defaults to "user", which keeps the admin tab hidden until loadAll reads the real role.
     */
    private var role: String = "user"

    // State
    private var tab: String = "home" // home | search | library | library_tracks | favorites
    /**
     * Read by buildChips to highlight the active chip and by showLibrary to choose its layout. It
     * persists across tab switches, so returning to the library shows the last chip chosen.
     */
    private var libraryChip: String = "all" // all | tracks | albums | playlists

    /**
     * Bound to the main looper, so progressTick can touch views directly.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    private val progressTick = object : Runnable {
        override fun run() {
            PlayerHolder.controller?.let { c ->
                val dur = c.duration
                // The position is scaled to 0..1000. For example, 30000 ms played of 120000 ms
                // gives 30000*1000/120000 = 250. The dur > 0 guard skips unknown or zero
                // durations, which would otherwise divide by zero or give a negative value.
                if (dur > 0) miniProgress.progress = ((c.currentPosition * 1000) / dur).toInt().coerceIn(0, 1000)
            }
            // Reschedules itself every 500 ms whether or not a controller exists; only onDestroy
            // stops the loop.
            progressHandler.postDelayed(this, 500)
        }
    }

    /**
     * Registered on the controller once PlayerHolder.ensure supplies it in onCreate, and removed
     * in onDestroy. It keeps the play/pause icon and the mini-player text in step with playback
     * changes made anywhere.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            btnPlay.setImageResource(if (isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled)
        }
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            refreshNowPlaying()
        }
    }

    /**
     * Listens for two app-internal actions: one toggles the current track's favorite state, the
     * other redraws the mini player after the queue changes.
     */
    private val favReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "online.welvinia.android.TOGGLE_FAVORITE" -> toggleCurrentFavorite()
                "online.welvinia.android.QUEUE_CHANGED" -> refreshNowPlaying()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as LumiApp
        if (!app.session.isLoggedIn) {
            // The return keeps onCreate from inflating views or registering anything when the user
            // is redirected to the login screen.
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_main)
        // The permission request doesn't block; setup goes on whether or not the user grants it.
        requestNotifPermission()

        headerTitle = findViewById(R.id.headerTitle)
        headerSubtitle = findViewById(R.id.headerSubtitle)
        btnHeaderAction = findViewById(R.id.btnHeaderAction)
        btnProfile = findViewById(R.id.btnProfile)
        chipScroll = findViewById(R.id.chipScroll)
        chipRow = findViewById(R.id.chipRow)
        searchInput = findViewById(R.id.searchInput)
        trackList = findViewById(R.id.trackList)
        emptyText = findViewById(R.id.emptyText)
        miniPlayer = findViewById(R.id.miniPlayer)
        nowTitle = findViewById(R.id.nowTitle)
        nowArtist = findViewById(R.id.nowArtist)
        nowCover = findViewById(R.id.nowCover)
        btnPlay = findViewById(R.id.btnPlay)
        miniProgress = findViewById(R.id.miniProgress)
        bottomNav = findViewById(R.id.bottomNav)

        // The callbacks set tab or libraryChip before calling a show* method, because
        // btnHeaderAction and buildChips read that state later. The "recent" and "downloads" hubs
        // only show a coming-soon toast.
        adapter = FeedAdapter(
            onBack = { tab = "library"; showLibrary() },
            onHub = { hub ->
                when (hub.id) {
                    "playlists" -> { libraryChip = "playlists"; showLibrary() }
                    "favorites" -> { tab = "favorites"; showFavorites() }
                    "recent" -> Toast.makeText(this, "Недавние — скоро", Toast.LENGTH_SHORT).show()
                    "downloads" -> Toast.makeText(this, "Загрузки — скоро", Toast.LENGTH_SHORT).show()
                }
            },
            onPlay = { queue, index -> PlayerHolder.playQueue(this, queue, index) },
            onPlaylist = { p ->
                Toast.makeText(this, "Плейлист: ${p.title}", Toast.LENGTH_SHORT).show()
            },
        )
        trackList.layoutManager = LinearLayoutManager(this)
        trackList.adapter = adapter

        btnPlay.setOnClickListener {
            // Play/pause goes through PlayerHolder.ensure, the same entry point used below to get
            // the controller.
            PlayerHolder.ensure(this, TogglePlayPause)
        }

        btnHeaderAction.setOnClickListener {
            // The action's meaning depends on the tab. On home, selecting the search item fires
            // the bottom-nav listener, which switches tabs. On library tabs it logs out. On search
            // the button is hidden by setHeader, so no branch is needed.
            when (tab) {
                "home" -> bottomNav.selectedItemId = R.id.nav_search
                "library", "library_tracks", "favorites" -> {
                    // The player is released along with the session so playback doesn't continue
                    // after logout.
                    app.session.clear(); PlayerHolder.release()
                    startActivity(Intent(this, LoginActivity::class.java)); finish()
                }
            }
        }
        btnProfile.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(if (userName.isBlank()) "Профиль" else userName)
                .setMessage("Аккаунт Lumi")
                .setPositiveButton("Выйти") { _, _ ->
                    app.session.clear(); PlayerHolder.release()
                    startActivity(Intent(this, LoginActivity::class.java)); finish()
                }
                .setNegativeButton("Закрыть", null).show()
        }

        searchInput.setOnEditorActionListener { _, actionId, event ->
            val go = actionId == EditorInfo.IME_ACTION_SEARCH
                || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (go) {
                val q = searchInput.text.toString().trim()
                // Blank or whitespace-only queries are ignored, but the event is still reported as
                // handled.
                if (q.isNotEmpty()) runSearch(q)
            }
            // Returning go consumes search and Enter events and lets other editor actions pass
            // through.
            go
        }

        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> { tab = "home"; showHome(); true }
                R.id.nav_search -> { tab = "search"; showSearchTab(); true }
                R.id.nav_library -> { tab = "library"; showLibrary(); true }
                // The admin item only opens a browser. It doesn't change tab, and it is visible
                // only when loadAll finds a role other than "user".
                R.id.nav_admin -> {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://music-portal.example/admin")))
                    true
                }
                else -> false
            }
        }

        val filter = IntentFilter().apply {
            addAction("online.welvinia.android.TOGGLE_FAVORITE")
            addAction("online.welvinia.android.QUEUE_CHANGED")
        }
        // RECEIVER_NOT_EXPORTED limits these broadcasts to senders inside the app.
        ContextCompat.registerReceiver(this, favReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // The callback receives the controller, so the listener is added only once one exists.
        // refreshNowPlaying then shows any track that was already playing.
        PlayerHolder.ensure(this) { c -> c.addListener(playerListener); refreshNowPlaying() }
        progressHandler.post(progressTick)
        loadAll()
    }

    private fun requestNotifPermission() {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
    }

    private fun loadAll() {
        // lifecycleScope cancels the load if the activity is destroyed. All view updates run back
        // on the main thread after each withContext.
        lifecycleScope.launch {
            try {
                // The loads run in sequence. A failure in the user, home or favorites load skips
                // everything after it and shows one toast, leaving the cached lists empty.
                val me = withContext(Dispatchers.IO, LoadUser(this@MainActivity))
                userName = me.displayName
                role = me.role
                bottomNav.menu.findItem(R.id.nav_admin)?.isVisible = role != "user"

                val home = withContext(Dispatchers.IO, LoadHome(this@MainActivity))
                homePopular = home.popular; homeNew = home.newTracks; homeDiscover = home.discover
                favorites = withContext(Dispatchers.IO, LoadFavorites(this@MainActivity))
                favoriteIds.clear(); favoriteIds.addAll(favorites.map { it.id })
                // Playlists alone are optional. Their failure becomes an empty list, so the home
                // screen still appears.
                playlists = try { withContext(Dispatchers.IO, LoadPlaylists(this@MainActivity)) } catch (_: Exception) { emptyList() }
                showHome()
                refreshNowPlaying()
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, e.message ?: "Ошибка загрузки", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Picks the Russian plural form from the last two digits. For 21, mod10=1 and mod100=21,
     * giving "one" ("21 трек"). For 12, mod100 is in 10..19, giving "many" ("12 треков"). For 3,
     * "few" applies. For 0, "many" applies.
     */
    private fun russianCount(n: Int, one: String, few: String, many: String): String {
        val mod10 = n % 10; val mod100 = n % 100
        val w = when {
            mod10 == 1 && mod100 != 11 -> one
            mod10 in 2..4 && (mod100 !in 10..19) -> few
            else -> many
        }
        return "$n $w"
    }

    /**
     * Every show* method calls this first, so each screen fully resets which header widgets are
     * visible. showProfile defaults to false, so only showHome shows the profile button.
     */
    private fun setHeader(title: String, subtitle: String?, actionIcon: Int?, showChips: Boolean, showSearch: Boolean, showProfile: Boolean = false) {
        headerTitle.text = title
        if (subtitle.isNullOrBlank()) headerSubtitle.visibility = View.GONE
        else { headerSubtitle.visibility = View.VISIBLE; headerSubtitle.text = subtitle }
        // The accessibility label follows the icon: the search icon is labeled as search, and any
        // other icon as logout, matching btnHeaderAction's click behavior.
        btnHeaderAction.contentDescription = if (actionIcon == R.drawable.ic_nav_search) "Поиск" else "Выйти"
        if (actionIcon != null) { btnHeaderAction.visibility = View.VISIBLE; btnHeaderAction.setImageResource(actionIcon) }
        else btnHeaderAction.visibility = View.GONE
        btnProfile.visibility = if (showProfile) View.VISIBLE else View.GONE
        chipScroll.visibility = if (showChips) View.VISIBLE else View.GONE
        searchInput.visibility = if (showSearch) View.VISIBLE else View.GONE
    }

    private fun buildChips() {
        // The chip row is rebuilt from scratch on every library redraw, so the highlighted chip
        // always matches libraryChip.
        chipRow.removeAllViews()
        val chips = listOf("all" to "Все", "tracks" to "Треки", "albums" to "Альбомы", "playlists" to "Плейлисты")
        chips.forEach { (id, label) ->
            val tv = TextView(this).apply {
                text = label; textSize = 13f
                // Padding and margins are raw pixel values, so chips look smaller on denser
                // screens.
                setPadding(36, 18, 36, 18)
                val active = libraryChip == id
                setBackgroundResource(if (active) R.drawable.bg_chip_active else R.drawable.bg_chip_idle)
                setTextColor(ContextCompat.getColor(this@MainActivity, if (active) R.color.on_accent else R.color.fg))
                setOnClickListener {
                    libraryChip = id
                    // Only the tracks chip gets its own tab value. Every other chip returns to
                    // "library" and lets showLibrary choose the layout.
                    if (id == "tracks") { tab = "library_tracks"; showLibraryTracks() }
                    else { tab = "library"; showLibrary() }
                }
            }
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = 16
            chipRow.addView(tv, lp)
        }
    }

    private fun showHome() {
        emptyText.visibility = View.GONE
        setHeader("Lumi", if (userName.isNotBlank()) "Привет, $userName" else "Твоя музыка ближе",
            actionIcon = R.drawable.ic_nav_search, showChips = false, showSearch = false, showProfile = true)
        val items = mutableListOf<FeedItem>()
        // Empty lists produce no section header. If all three are empty, the feed is empty, and
        // emptyText stays hidden.
        if (homePopular.isNotEmpty()) {
            items += FeedItem.Section("Популярное")
            // Each row carries its whole section list and its index, the same pair onPlay passes
            // to PlayerHolder.playQueue. Playing a row queues the rest of its section.
            homePopular.forEachIndexed { i, t -> items += FeedItem.TrackRow(t, homePopular, i) }
        }
        if (homeNew.isNotEmpty()) {
            items += FeedItem.Section("Новое в каталоге")
            homeNew.forEachIndexed { i, t -> items += FeedItem.TrackRow(t, homeNew, i) }
        }
        if (homeDiscover.isNotEmpty()) {
            items += FeedItem.Section("Открыть")
            homeDiscover.forEachIndexed { i, t -> items += FeedItem.TrackRow(t, homeDiscover, i) }
        }
        adapter.submit(items)
    }

    private fun showSearchTab() {
        setHeader("Поиск", null, null, showChips = false, showSearch = true)
        emptyText.visibility = View.GONE
        // Earlier results are cleared until a new search is submitted through the keyboard.
        adapter.submit(emptyList())
        searchInput.requestFocus()
    }

    private fun runSearch(q: String) {
        lifecycleScope.launch {
            try {
                val tracks = withContext(Dispatchers.IO, SearchTracks(this@MainActivity, q))
                // The empty message is shown only when the search returns nothing; otherwise
                // emptyText is hidden.
                emptyText.visibility = if (tracks.isEmpty()) View.VISIBLE else View.GONE
                emptyText.text = if (tracks.isEmpty()) "Ничего не найдено" else getString(R.string.empty_favorites)
                val items = mutableListOf<FeedItem>()
                if (tracks.isNotEmpty()) {
                    items += FeedItem.Section("Треки")
                    tracks.forEachIndexed { i, t -> items += FeedItem.TrackRow(t, tracks, i) }
                }
                adapter.submit(items)
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, e.message ?: "Ошибка поиска", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showLibrary() {
        emptyText.visibility = View.GONE
        setHeader("Моя музыка", null, actionIcon = R.drawable.ic_settings, showChips = true, showSearch = false)
        buildChips()
        // The tracks chip is drawn by showLibraryTracks, which sets the header and chips again;
        // the return stops this method from also submitting its own list.
        if (libraryChip == "tracks") { showLibraryTracks(); return }
        val items = mutableListOf<FeedItem>()
        if (libraryChip == "all" || libraryChip == "playlists") {
            if (libraryChip == "all") {
                items += FeedItem.Hub("favorites", "Любимые треки", russianCount(favorites.size, "трек", "трека", "треков"), R.drawable.ic_hub_heart)
                // The recent and downloads hubs always show a count of 0 because no data backs
                // them.
                items += FeedItem.Hub("recent", "Недавние", russianCount(0, "трек", "трека", "треков"), R.drawable.ic_hub_history)
                items += FeedItem.Hub("downloads", "Загруженные", russianCount(0, "трек", "трека", "треков"), R.drawable.ic_hub_download)
                items += FeedItem.Hub("playlists", "Плейлисты", russianCount(playlists.size, "плейлист", "плейлиста", "плейлистов"), R.drawable.ic_nav_library)
            }
            if (playlists.isNotEmpty() && (libraryChip == "all" || libraryChip == "playlists")) {
                items += FeedItem.Section("Плейлисты", "Все ›")
                playlists.forEach { items += FeedItem.PlaylistTile(it) }
            }
        }
        // For the albums chip, items stays empty, so the feed is cleared and only the message
        // shows.
        if (libraryChip == "albums") {
            emptyText.visibility = View.VISIBLE
            emptyText.text = "Альбомы появятся позже"
        }
        adapter.submit(items)
    }

    private fun showLibraryTracks() {
        setHeader("Моя музыка", null, actionIcon = R.drawable.ic_settings, showChips = true, showSearch = false)
        buildChips()
        val all = LinkedHashMap<Int, Track>()
        (favorites + homePopular + homeNew + homeDiscover).forEach { all[it.id] = it }
        val list = all.values.toList()
        emptyText.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        emptyText.text = getString(R.string.empty_favorites)
        // The whole merged list is passed as the queue for each row.
        adapter.submit(list.mapIndexed { i, t -> FeedItem.TrackRow(t, list, i) })
    }

    private fun showFavorites() {
        setHeader("Моя музыка", null, actionIcon = R.drawable.ic_settings, showChips = true, showSearch = false)
        buildChips()
        // The header and chips change immediately, but the list changes only after the reload
        // succeeds. On failure the previous list stays on screen.
        lifecycleScope.launch {
            try {
                favorites = withContext(Dispatchers.IO, ReloadFavorites(this@MainActivity))
                // The reload replaces favoriteIds with the server's set, overwriting any local
                // toggles.
                favoriteIds.clear(); favoriteIds.addAll(favorites.map { it.id })
                emptyText.visibility = if (favorites.isEmpty()) View.VISIBLE else View.GONE
                emptyText.text = getString(R.string.empty_favorites)
                val items = mutableListOf<FeedItem>()
                items += FeedItem.Back("Любимые треки")
                favorites.forEachIndexed { i, t -> items += FeedItem.TrackRow(t, favorites, i) }
                adapter.submit(items)
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun toggleCurrentFavorite() {
        val t = PlayerHolder.currentTrack() ?: return
        // The toggle direction comes from favoriteIds, not from the favorites list, so repeated
        // toggles before the server answers still alternate.
        val wantLiked = !favoriteIds.contains(t.id)
        if (wantLiked) favoriteIds.add(t.id) else favoriteIds.remove(t.id)
        // The id set and the service state change before the request (an optimistic update). The
        // favorites list changes only after the request succeeds.
        PlaybackService.instance?.setFavorited(wantLiked)
        Toast.makeText(this, if (wantLiked) "Добавлено в избранное" else "Убрано из избранного", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO, SetFavorite(this@MainActivity, t, wantLiked))
                favorites = if (wantLiked) {
                    // The any check keeps a track already in the list from being added twice.
                    if (favorites.any { it.id == t.id }) favorites else favorites + t
                } else favorites.filter { it.id != t.id }
            } catch (e: Exception) {
                // Roll back the optimistic update
                if (wantLiked) favoriteIds.remove(t.id) else favoriteIds.add(t.id)
                // The service state is restored along with the id set, so the notification matches
                // the rolled-back state.
                PlaybackService.instance?.setFavorited(!wantLiked)
                Toast.makeText(this@MainActivity, e.message ?: "Не удалось", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun refreshNowPlaying() {
        val t = PlayerHolder.currentTrack()
        // With no current track, the mini player is hidden and nothing else is updated.
        if (t == null) { miniPlayer.visibility = View.GONE; return }
        miniPlayer.visibility = View.VISIBLE
        nowTitle.text = t.title
        nowArtist.text = t.artist
        // Pushes this screen's favorite state for the track to the playback service, so the
        // service matches favoriteIds whenever the track changes.
        PlaybackService.instance?.setFavorited(favoriteIds.contains(t.id))
        if (t.hasCover) {
            // Coil shows the placeholder while loading and on failure. The corner radius of 14 is
            // in pixels.
            nowCover.load(app.api.coverUrl(t.id)) {
                crossfade(true)
                transformations(RoundedCornersTransformation(14f))
                placeholder(R.drawable.ic_cover_placeholder)
                error(R.drawable.ic_cover_placeholder)
            }
        } else nowCover.setImageResource(R.drawable.ic_cover_placeholder)
        // With no controller yet, the icon is left unchanged until playerListener reports a
        // change.
        PlayerHolder.controller?.let {
            btnPlay.setImageResource(if (it.isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled)
        }
    }

    override fun onDestroy() {
        // Stops the progress loop, which would otherwise keep posting to the main looper after the
        // views are gone.
        progressHandler.removeCallbacks(progressTick)
        // The catch covers the path where onCreate returned for a logged-out session before the
        // receiver was registered.
        try { unregisterReceiver(favReceiver) } catch (_: Exception) {}
        PlayerHolder.controller?.removeListener(playerListener)
        super.onDestroy()
    }
}
