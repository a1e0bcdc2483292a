/*
 * Hosts the music site in a full-screen WebView and connects its in-page player to
 * WebPlaybackService, which handles notification-shade and lockscreen controls. Page to service:
 * injected JavaScript builds a playback snapshot and passes it through the LumiNative interface to
 * ensureServiceAndSync, which updates the running service or starts it. Service to page: the
 * bridge set in onCreate posts a command string to the main thread and evaluates
 * window.__lumiAndroid.handle with it. The script from earlyHook must run before the site
 * registers media-session handlers, so that the bridge script can call those handlers later. A
 * repeating main-thread task re-installs the bridge script whenever the page has lost it.
 */
package online.welvinia.android.web

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONObject

class WebMainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * All WebView calls and service updates go through this main-looper handler, because
     * JavascriptInterface callbacks and service callbacks can arrive on other threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Last snapshot key that was logged and acted on; empty until the first snapshot, so the first
     * one always counts as new.
     */
    private var lastKey = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the WebView exists; the permission result is not waited for and does not
        // change anything below.
        maybeAskNotifPermission()

        webView = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0B0F14"))
        }
        setContentView(webView)

        // Very early JS hook (document start) so we see site's setActionHandler calls
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Injecting at document start is restricted to the app origin over https and http. If
            // the feature is missing, the same hook still runs later from onPageStarted and
            // onPageFinished.
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                earlyHook,
                setOf("https://music-host.example", "http://music-host.example")
            )
        }

        // Route shade/lockscreen commands to this WebView
        WebPlaybackService.setBridge { cmd ->
            mainHandler.postAtFrontOfQueue {
                if (!::webView.isInitialized) return@postAtFrontOfQueue
                // JSONObject.quote turns the command into a quoted JS string literal, so quotes
                // inside cmd cannot break the expression. If the bridge script is not installed,
                // the && short-circuits and nothing runs.
                webView.evaluateJavascript(
                    "(function(){try{return window.__lumiAndroid&&window.__lumiAndroid.handle(${
                        JSONObject.quote(
                            cmd
                        )
                    })}catch(e){return ''+e}})()",
                    null
                )
            }
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are enabled for this WebView only, so embedded cross-site content
        // can keep its session.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Turned off so that play() called from a shade command works without a tap inside the
            // page.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Drops the "; wv" marker so the site receives a user agent that looks like a regular
            // browser's.
            userAgentString = userAgentString.replace("; wv", "")
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        // Registers LumiBridge before any page loads, so the bridge script can call
        // LumiNative.onPlayback as soon as it is installed.
        webView.addJavascriptInterface(LumiBridge(), "LumiNative")

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The hook also runs here because document-start injection may be unsupported.
                // Running it again is harmless: patch() returns early once navigator.mediaSession
                // carries __lumiPatched.
                webView.evaluateJavascript(earlyHook, null)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                webView.evaluateJavascript(earlyHook, null)
                // The bridge is installed only after the page has finished loading. Its
                // window.__lumiAndroidInstalled flag keeps a second run from doing anything.
                injectBridge()
                hideAdmin()
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                // URLs without a host, such as about: or data:, return false and are left to the
                // WebView.
                val host = u.host ?: return false
                val path = u.path ?: ""
                // Any path beginning with /admin is cancelled on every host, before the host
                // check, so app hosts cannot reach it either.
                if (path.startsWith("/admin")) return true
                if (isAppHost(host)) {
                    return false
                }
                // Telegram links go to an external app. If no activity can open them, the
                // exception makes this return false, and the WebView loads the link itself.
                if (host == "t.me" || host.endsWith("telegram.org") || host.endsWith("telegram.me")) {
                    return try {
                        startActivity(Intent(Intent.ACTION_VIEW, u))
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
                // All other hosts also stay inside the WebView; only the Telegram case is handed
                // out.
                return false
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Navigates back through WebView history first. With no history left, the callback
                // disables itself and dispatches again, so the default back handling runs.
                if (webView.canGoBack()) webView.goBack() else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // On a fresh start the home page is loaded; otherwise the WebView history saved in
        // onSaveInstanceState is restored instead of loading again.
        if (savedInstanceState == null) {
            webView.loadUrl("https://music-host.example/")
        } else {
            webView.restoreState(savedInstanceState)
        }

        // First re-injection check runs after 3000 ms; after that, reinject reschedules itself
        // every 5000 ms.
        mainHandler.postDelayed(reinject, 3000)
    }

    /**
     * Wraps navigator.mediaSession.setActionHandler so that every handler the site registers is
     * also stored in window.__lumiHandlers by action name; passing a non-function removes it. The
     * bridge script later calls those handlers directly. patch() runs again on DOMContentLoaded
     * and every 250 ms, in case mediaSession appears late, and the __lumiPatched flag keeps it
     * from wrapping twice. window.__lumiCmdQ is created here and emptied when the bridge installs.
     */
    private val earlyHook = """
(function(){
  window.__lumiHandlers = window.__lumiHandlers || {};
  window.__lumiCmdQ = window.__lumiCmdQ || [];
  function patch(){
    try {
      if (!('mediaSession' in navigator)) return;
      var ms = navigator.mediaSession;
      if (ms.__lumiPatched) return;
      ms.__lumiPatched = true;
      var _set = ms.setActionHandler.bind(ms);
      ms.setActionHandler = function(action, handler){
        try {
          if (typeof handler === 'function') window.__lumiHandlers[action] = handler;
          else delete window.__lumiHandlers[action];
        } catch(e){}
        return _set(action, handler);
      };
    } catch(e){}
  }
  patch();
  document.addEventListener('DOMContentLoaded', patch);
  setInterval(patch, 250);
})();
""".trimIndent()

    private fun isAppHost(host: String): Boolean {
        return listOf("music-host.example", "music-host-mirror.example").any { base ->
            host.equals(base, ignoreCase = true) || host.endsWith(".$base", ignoreCase = true)
        }
    }

    /**
     * Snapshots are forwarded only while the WebView shows an http or https page on an app host.
     * This returns false before the WebView exists or when its URL is null.
     */
    private fun isAppPage(): Boolean {
        if (!::webView.isInitialized) return false
        val uri = webView.url?.let { Uri.parse(it) } ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host ?: return false
        return isAppHost(host)
    }

    private fun maybeAskNotifPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on, so older
        // devices skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            1001
        )
    }

    private fun hideAdmin() {
        webView.evaluateJavascript("(function(){})();", null)
    }

    /**
     * Installs window.__lumiAndroid in the page once per document. It picks the media element in
     * three steps: first one that is playing and has a currentSrc, then one whose source matches
     * /tracks/<digits>/stream, then the first element found. The track id comes only from that
     * stream URL. The cover is taken from the mini player or from the mediaSession artwork only
     * when its id equals the stream id; otherwise the origin plus /api/tracks/<id>/cover is used.
     */
    private fun injectBridge() {
        // meta() fills title and artist in this order: the fetched /api/tracks/<id> cache, then
        // mediaSession metadata, then page text. When a field is missing or the title is 'Lumi',
        // it fetches once per id and syncs again. A user pause forces playing=false. Otherwise
        // playing stays true until expectPlayingUntil, which hides the pause while a track
        // changes, and then reflects the real element. The favorite state uses lockedFav for 3.5 s
        // after a toggle. sync() sends only when the key changes. Position is not part of that
        // key, so a 1 s timer clears lastSent each time the whole second changes during playback.
        val js = """
(function(){
  if (window.__lumiAndroidInstalled) return;
  window.__lumiAndroidInstalled = true;
  var lastSent = '';
  var favLockUntil = 0;
  var lockedFav = null;
  var userPaused = false;
  var expectPlayingUntil = 0;
  var lastTrackId = null;

  function q(sel){ return document.querySelector(sel); }
  function qa(sel){ return Array.prototype.slice.call(document.querySelectorAll(sel)); }
  function click(sel){ var el=q(sel); if(el){ el.click(); return true;} return false; }
  function allMedia(){ return qa('audio,video'); }
  function mediaEl(){
    var nodes = allMedia();
    // Prefer the one that is actually audible right now
    for (var i=0;i<nodes.length;i++){
      if (!nodes[i].paused && !nodes[i].ended && nodes[i].currentSrc) return nodes[i];
    }
    // Else the one whose src is a track stream
    for (var j=0;j<nodes.length;j++){
      var s = nodes[j].currentSrc || nodes[j].src || '';
      if (/\/tracks\/\d+\/stream/.test(s)) return nodes[j];
    }
    return nodes[0] || null;
  }
  function pauseOthers(keep){
    allMedia().forEach(function(el){
      if (el !== keep) {
        try { el.pause(); } catch(e){}
      }
    });
  }
  function stopAllMedia(){
    allMedia().forEach(function(el){ try { el.pause(); } catch(e){} });
  }

  function runMedia(action){
    try {
      var h = window.__lumiHandlers && window.__lumiHandlers[action];
      if (typeof h === 'function') { h({action: action}); return true; }
    } catch(e){}
    return false;
  }

  function idFromUrl(u){
    if (!u) return null;
    var m = String(u).match(/\/tracks\/(\d+)(?:\/|\?|#|$)/);
    return m ? m[1] : null;
  }

  function trackId(){
    // ONLY from the active stream URL — never from artwork/queue (that showed next cover)
    var a = mediaEl();
    var id = idFromUrl(a && (a.currentSrc||a.src));
    if (id) return id;
    return null;
  }

  // Cover MUST match playing stream id. mediaSession/mini can briefly show next track.
  function coverForTrack(id){
    if (!id) return '';
    var origin = location.origin || 'https://music-host.example';
    // Canonical URL for THIS id only — never trust unmatched artwork
    var canonical = origin + '/api/tracks/' + id + '/cover';
    var mini = q('.mini-player-in img');
    if (mini) {
      var src = mini.currentSrc || mini.src || '';
      var mid = idFromUrl(src);
      if (mid === id && /\/api\/tracks\/\d+\/cover/.test(src)) return src;
    }
    try {
      var md = navigator.mediaSession && navigator.mediaSession.metadata;
      if (md && md.artwork && md.artwork.length) {
        var a0 = md.artwork[0].src || '';
        var aid = idFromUrl(a0);
        if (aid === id && /\/api\/tracks\/\d+\/cover/.test(a0)) return a0;
      }
    } catch(e){}
    return canonical;
  }

  var trackInfoCache = {};
  function titleArtistFromDom(){
    var root = q('.mini-player-in');
    if (root) {
      // Structure: cover btn, then title btn, artist btn, play btn
      var btns = root.querySelectorAll('button');
      var texts = [];
      btns.forEach(function(b){
        var label = (b.getAttribute('aria-label')||'').trim();
        if (label === 'Открыть плеер' || label === 'Играть' || label === 'Пауза') return;
        var t = (b.textContent||'').trim();
        if (!t || t.length>120) return;
        texts.push(t);
      });
      if (texts.length >= 2) return {title: texts[0], artist: texts[1]};
      if (texts.length === 1) return {title: texts[0], artist: ''};
    }
    // Full player: big title near "Сейчас играет"
    var heading = '';
    var sub = '';
    qa('h1,h2,.text-sm,p').forEach(function(el){
      var t = (el.textContent||'').trim();
      if (!t || t.length>120) return;
      if (/^СЕЙЧАС ИГРАЕТ$/i.test(t) || /^Сейчас играет$/i.test(t)) return;
      if (!heading && el.tagName === 'H1') heading = t;
    });
    return {title: heading||'', artist: sub||''};
  }
  function enrichFromApi(id, cb){
    if (!id) return;
    if (trackInfoCache[id]) return;
    fetch('/api/tracks/'+id, {credentials:'same-origin', headers:{'Accept':'application/json'}})
      .then(function(r){ return r.ok ? r.json() : null; })
      .then(function(j){
        if (!j) return;
        var info = {title: j.title||'', artist: j.artist||'', duration_ms: j.duration_seconds ? Math.floor(j.duration_seconds*1000) : 0};
        trackInfoCache[id] = info;
        cb(info);
      }).catch(function(){});
  }

  function isFavUi(){
    return !!q('button[aria-label="Убрать из избранного"]');
  }

  function hasFullControls(){
    return !!q('button[aria-label="Следующий трек"]');
  }

  function openFullPlayer(thenFn){
    if (hasFullControls()) { thenFn(); return; }
    var done = false;
    function once(){ if (!done) { done = true; thenFn(); } }
    if (click('button[aria-label="Открыть плеер"]')) {
      setTimeout(function(){ if (hasFullControls()) once(); }, 280);
      setTimeout(once, 600);
      return;
    }
    try {
      if (location.pathname !== '/player') {
        history.pushState({}, '', '/player');
        window.dispatchEvent(new PopStateEvent('popstate'));
      }
    } catch(e){}
    setTimeout(function(){ if (hasFullControls()) once(); }, 350);
    setTimeout(once, 700);
  }

  function meta(){
    var a=mediaEl();
    var id = trackId();
    if (id && id !== lastTrackId) {
      lastTrackId = id;
      // New track usually autoplays after skip
      if (!userPaused) expectPlayingUntil = Date.now() + 2500;
    }
    var title='', artist='', cover='';
    var cached = id && trackInfoCache[id];
    if (cached) {
      title = cached.title || '';
      artist = cached.artist || '';
    }
    try {
      if (navigator.mediaSession && navigator.mediaSession.metadata) {
        var md = navigator.mediaSession.metadata;
        if (!title) title = md.title || '';
        if (!artist) artist = md.artist || '';
      }
    } catch(e){}
    var ta = titleArtistFromDom();
    if (!title) title = ta.title || '';
    if (!artist) artist = ta.artist || '';
    // Refresh from API when missing (fixes empty shade title/artist)
    if (id && (!title || !artist || title === 'Lumi')) {
      enrichFromApi(id, function(){ lastSent=''; sync(); });
    }
    cover = coverForTrack(id);

    // If two elements play at once, keep the stream one and pause the rest
    try {
      var playingNodes = allMedia().filter(function(el){ return !el.paused && !el.ended; });
      if (playingNodes.length > 1) {
        var keep = mediaEl();
        pauseOthers(keep);
        a = keep;
      }
    } catch(e){}
    var realPlaying = !!(a && !a.paused && !a.ended);
    var now = Date.now();
    var playing;
    if (userPaused) playing = false;
    else if (now < expectPlayingUntil) playing = true;
    else playing = realPlaying;

    // If audio clearly playing, clear userPaused
    if (realPlaying) userPaused = false;

    var favorite;
    if (now < favLockUntil && lockedFav !== null) favorite = lockedFav;
    else favorite = isFavUi();

    return {
      title: title || 'Lumi',
      artist: artist || '',
      cover: cover || '',
      has_cover: !!cover,
      track_id: id || '',
      playing: playing,
      position_ms: a ? Math.floor((a.currentTime||0)*1000) : 0,
      duration_ms: (a && isFinite(a.duration) && a.duration > 0)
        ? Math.floor(a.duration*1000)
        : ((cached && cached.duration_ms) ? cached.duration_ms : 0),
      favorite: favorite
    };
  }

  function sync(){
    try {
      var m = meta();
      var key = m.track_id+'|'+m.title+'|'+m.artist+'|'+m.playing+'|'+m.favorite+'|'+m.cover+'|'+m.has_cover;
      if (key === lastSent) return;
      lastSent = key;
      LumiNative.onPlayback(JSON.stringify(m));
    } catch(e){}
  }

  function doPlay(){
    userPaused = false;
    expectPlayingUntil = Date.now() + 2000;
    lastSent = '';
    // Kill duplicate streams first (app + shade both "play")
    var a = mediaEl();
    pauseOthers(a);
    if (runMedia('play')) { pauseOthers(mediaEl()); sync(); return; }
    if (click('button[aria-label="Играть"]')) { pauseOthers(mediaEl()); sync(); return; }
    if(a){ try{ a.play(); }catch(e){} }
    pauseOthers(a);
    sync();
  }

  function doPause(){
    userPaused = true;
    expectPlayingUntil = 0;
    lastSent = '';
    // Pause EVERY media element so nothing keeps playing in background
    if (runMedia('pause')) { stopAllMedia(); sync(); return; }
    if (click('button[aria-label="Пауза"]')) { stopAllMedia(); sync(); return; }
    stopAllMedia();
    sync();
  }

  function doNext(){
    userPaused = false;
    expectPlayingUntil = Date.now() + 3000;
    lastSent = '';
    lastTrackId = null; // force id refresh after skip
    sync();
    function after(){
      setTimeout(function(){ pauseOthers(mediaEl()); lastSent=''; sync(); }, 200);
      setTimeout(function(){ pauseOthers(mediaEl()); lastSent=''; sync(); }, 700);
    }
    if (runMedia('nexttrack')) { after(); return; }
    openFullPlayer(function(){
      if (runMedia('nexttrack')) { after(); return; }
      click('button[aria-label="Следующий трек"]');
      after();
    });
  }

  function doPrev(){
    userPaused = false;
    expectPlayingUntil = Date.now() + 3000;
    lastSent = '';
    lastTrackId = null;
    sync();
    function after(){
      setTimeout(function(){ pauseOthers(mediaEl()); lastSent=''; sync(); }, 200);
      setTimeout(function(){ pauseOthers(mediaEl()); lastSent=''; sync(); }, 700);
    }
    if (runMedia('previoustrack')) { after(); return; }
    openFullPlayer(function(){
      if (runMedia('previoustrack')) { after(); return; }
      click('button[aria-label="Предыдущий трек"]');
      after();
    });
  }

  async function doFavorite(){
    var currently = (Date.now() < favLockUntil && lockedFav !== null) ? lockedFav : isFavUi();
    var id = trackId();
    var want = !currently;

    function clickHeart(){
      var off = q('button[aria-label="В избранное"]');
      var on = q('button[aria-label="Убрать из избранного"]');
      if (want && off) { off.click(); return true; }
      if (!want && on) { on.click(); return true; }
      if (off) { off.click(); return true; }
      if (on) { on.click(); return true; }
      return false;
    }

    favLockUntil = Date.now() + 3500;
    lockedFav = want;
    lastSent = '';
    sync();

    if (clickHeart()) {
      setTimeout(function(){ lastSent=''; sync(); }, 400);
      return;
    }

    openFullPlayer(async function(){
      if (clickHeart()) {
        setTimeout(function(){ lastSent=''; sync(); }, 400);
        return;
      }
      if (!id) id = trackId();
      if (!id) return;
      try {
        var r = await fetch('/api/tracks/'+id+'/favorite', {
          method: want ? 'PUT' : 'DELETE',
          credentials: 'same-origin',
          headers: { 'Accept': 'application/json' }
        });
        if (!r.ok) {
          lockedFav = currently;
          lastSent = '';
          sync();
          return;
        }
        clickHeart();
        setTimeout(function(){ lastSent=''; sync(); }, 500);
      } catch(e) {
        lockedFav = currently;
        lastSent = '';
        sync();
      }
    });
  }

  function doSeek(ms){
    var a = mediaEl();
    if (!a || !isFinite(ms)) return;
    try {
      var sec = Math.max(0, ms/1000);
      if (isFinite(a.duration) && a.duration > 0) sec = Math.min(sec, a.duration - 0.25);
      a.currentTime = sec;
      // Also poke site mediaSession seek handler if present
      try {
        var h = window.__lumiHandlers && window.__lumiHandlers['seekto'];
        if (typeof h === 'function') h({seekTime: sec});
      } catch(e){}
    } catch(e){}
    lastSent = '';
    sync();
  }
  window.__lumiAndroid = {
    handle: function(cmd){
      if (cmd==='play') doPlay();
      else if (cmd==='pause') doPause();
      else if (cmd==='next') doNext();
      else if (cmd==='prev') doPrev();
      else if (cmd==='favorite') doFavorite();
      else if (cmd && cmd.indexOf('seek:') === 0) doSeek(parseInt(cmd.slice(5), 10));
      return cmd;
    }
  };

  try {
    var q0 = window.__lumiCmdQ || [];
    window.__lumiCmdQ = [];
    q0.forEach(function(c){ window.__lumiAndroid.handle(c); });
  } catch(e){}

  document.addEventListener('play', function(){ userPaused=false; sync(); }, true);
  document.addEventListener('playing', function(){ userPaused=false; sync(); }, true);
  document.addEventListener('pause', function(){
    // Ignore brief pause while skipping to next track
    if (Date.now() < expectPlayingUntil) return;
    sync();
  }, true);
  try {
    var proto = window.HTMLMediaElement && window.HTMLMediaElement.prototype;
    if (proto && !proto.__lumiPatched) {
      proto.__lumiPatched = true;
      var origPlay = proto.play;
      proto.play = function() {
        userPaused = false;
        var r = origPlay.apply(this, arguments);
        setTimeout(function(){ sync(); }, 80);
        return r;
      };
    }
  } catch(e){}
  setInterval(function(){
    // Include coarse position in key so shade scrubber moves
    try {
      var a = mediaEl();
      if (a && !a.paused) {
        var bucket = Math.floor((a.currentTime||0));
        if (window.__lumiPosBucket !== bucket) {
          window.__lumiPosBucket = bucket;
          lastSent = '';
        }
      }
    } catch(e){}
    sync();
  }, 1000);
  sync();
})();
        """.trimIndent()
        // Evaluated with no result callback. The commands it handles are: seek:<ms> is clamped, so
        // "seek:90000" on a 60 s track sets 59.75 s. Favorite first reverses the locked state,
        // then clicks the heart button, or opens the full player, or sends PUT or DELETE to
        // /api/tracks/<id>/favorite, and restores lockedFav if that fails. Next and prev call the
        // stored handler or click the player button, then sync again after 200 ms and 700 ms.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Polls the page's install flag. evaluateJavascript hands back a JSON-encoded result, so an
     * installed bridge yields the string "true". Anything else, such as a reload that missed
     * onPageFinished, triggers injectBridge again.
     */
    private val reinject = object : Runnable {
        override fun run() {
            if (::webView.isInitialized) {
                webView.evaluateJavascript(
                    "window.__lumiAndroidInstalled ? true : false"
                ) { v ->
                    if (v != "true") injectBridge() else hideAdmin()
                }
            }
            // Reschedules itself whether or not the WebView exists, so the loop runs until
            // onDestroy removes the callback.
            mainHandler.postDelayed(this, 5000)
        }
    }

    /**
     * Exposed to page scripts as LumiNative. WebView calls its methods on a background thread, not
     * the main thread.
     */
    inner class LumiBridge {
        @JavascriptInterface
        fun onPlayback(json: String) {
            try {
                // Parsing happens on the calling thread; malformed JSON is logged and dropped
                // before anything is posted.
                val o = JSONObject(json)
                mainHandler.post {
                    // The page check runs on the main thread, where reading webView.url is
                    // allowed, so snapshots from non-app pages never reach the service.
                    if (isAppPage()) ensureServiceAndSync(o)
                }
            } catch (e: Exception) {
                Log.e("LumiWeb", "onPlayback", e)
            }
        }
    }

    /**
     * The key repeats the field order used by sync() in the page. A blank cover is stored as empty
     * whenever has_cover is false, so the service receives no stale artwork URL. When has_cover is
     * missing, it defaults to whether cover is non-blank.
     */
    private fun ensureServiceAndSync(o: JSONObject) {
        val title = o.optString("title", "Lumi")
        val artist = o.optString("artist", "")
        val playing = o.optBoolean("playing", false)
        val favorite = o.optBoolean("favorite", false)
        val cover = o.optString("cover", "")
        val hasCover = o.optBoolean("has_cover", cover.isNotBlank())
        val trackId = o.optString("track_id", "")
        val pos = o.optLong("position_ms", 0L)
        val dur = o.optLong("duration_ms", 0L)
        val coverForBmp = if (hasCover) cover else ""
        val key = "${trackId}|${title}|${artist}|${playing}|${favorite}|${coverForBmp}|${hasCover}"

        val svc = WebPlaybackService.instance
        // An unchanged key still pushes the snapshot to a running service, because position and
        // duration can change without changing the key; only logging and service start are
        // skipped.
        if (key == lastKey && svc != null) {
            svc.applySync(title, artist, playing, pos, dur, favorite, coverForBmp, trackId)
            return
        }
        lastKey = key
        Log.i("LumiWeb", "sync playing=$playing fav=$favorite id=$trackId title=$title cover=${coverForBmp.isNotBlank()}")

        // Prefer the in-process service over starting it again
        if (svc != null) {
            // A running service instance is updated in process instead of being sent another start
            // intent.
            svc.applySync(title, artist, playing, pos, dur, favorite, coverForBmp, trackId)
            return
        }

        // Don't start the service while the page reports nothing playing
        if (!playing && title == "Lumi") return

        // The SYNC action carries the same fields as applySync, as extras for a service that is
        // not running yet.
        val intent = Intent(this, WebPlaybackService::class.java).apply {
            action = "online.welvinia.android.web.SYNC"
            putExtra("title", title)
            putExtra("artist", artist)
            putExtra("playing", playing)
            putExtra("position_ms", pos)
            putExtra("duration_ms", dur)
            putExtra("favorite", favorite)
            putExtra("cover", coverForBmp)
            putExtra("track_id", trackId)
        }
        try {
            // startForegroundService can throw, for example when the app is not allowed to start a
            // foreground service at that moment. A plain startService is then tried, and its
            // failure is ignored.
            ContextCompat.startForegroundService(this, intent)
        } catch (e: Exception) {
            Log.e("LumiWeb", "startForegroundService failed", e)
            try { startService(intent) } catch (e2: Exception) {}
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves WebView history into the bundle that onCreate later hands to restoreState.
        if (::webView.isInitialized) webView.saveState(outState)
    }

    override fun onDestroy() {
        // Stops the re-injection loop and drops the bridge, so no callbacks reach a destroyed
        // WebView.
        mainHandler.removeCallbacks(reinject)
        WebPlaybackService.setBridge(null)
        // Do NOT stop playback when only activity is destroyed (rotation, cache, background)
        if (isFinishing) {
            try {
                startService(
                    Intent(this, WebPlaybackService::class.java)
                        .setAction("online.welvinia.android.web.STOP")
                )
            } catch (e: Exception) {
                try { stopService(Intent(this, WebPlaybackService::class.java)) } catch (e1: Exception) {}
            }
        }
        if (::webView.isInitialized) {
            // Stops loading, loads about:blank and removes child views before destroy(), so page
            // scripts and media stop before the WebView is released. All of this happens before
            // super.onDestroy.
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.removeAllViews()
            webView.destroy()
        }
        super.onDestroy()
    }
}
