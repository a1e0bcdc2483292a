/*
 * Robolectric tests that drive WebMainActivity and WebPlaybackService together. The page's
 * playback reports go in through the LumiNative interface, start the service and show up as its
 * notification. Notification buttons and media-session callbacks come back to the page as
 * JavaScript calls to window.__lumiAndroid.handle, read from the WebView's last evaluated script.
 * The activity controller is built by open() and the service controller by the first pagePlays, so
 * shade, deliverStarted and any service access must come after both. bridgeOnPage runs the
 * injected script in a GraalVM JavaScript context over a fake DOM, clock and fetch. Other tests
 * cover cover images from the backend, URL routing, back navigation and stopping on finish.
 */
package online.welvinia.android.web

import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import online.welvinia.android.LumiTestBase
import online.welvinia.android.R
import org.graalvm.polyglot.Context
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

class WebAppTest : LumiTestBase() {
    private lateinit var activity: ActivityController<WebMainActivity>
    /**
     * Stays null until the first pagePlays builds the service, so stopService can tell whether
     * there is anything to destroy.
     */
    private var service: ServiceController<WebPlaybackService>? = null

    /**
     * Takes the first child of the content root as the WebView, so the cast fails if the activity
     * ever puts another view first.
     */
    private val webView get() = activity.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    /**
     * Only the most recent evaluateJavascript call is kept, so each assertion must follow the
     * action that caused it. It is empty, never null, before anything runs, so contains checks
     * just fail.
     */
    private val page get() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()

    private fun open() {
        activity = Robolectric.buildActivity(WebMainActivity::class.java).setup()
    }

    /** The page's side: what its script hands to LumiNative.onPlayback. */
    private fun pagePlays(title: String, playing: Boolean = true, cover: String = "") {
        val bridge = shadowOf(webView).getJavascriptInterface("LumiNative") as WebMainActivity.LumiBridge
        bridge.onPlayback(JSONObject().put("title", title).put("artist", "Artist of $title").put("playing", playing)
            .put("cover", cover).put("track_id", "7").put("position_ms", 1000).put("duration_ms", 5000).toString())
        // Runs whatever the bridge posted to the main thread, so the service start it asked for is
        // recorded before nextStartedService is read.
        shadowOf(Looper.getMainLooper()).idle()
        if (service == null) { // Android's part: start the service the activity asked for
            // Robolectric records startService rather than creating the service, so the test
            // builds it from the recorded intent and delivers that intent once, with start id 1.
            // Later pagePlays calls reuse this controller.
            service = Robolectric.buildService(WebPlaybackService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        }
    }

    /** The notification as the shade shows it. */
    private fun shade(): View =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == "lumi_web_playback_v2" }.contentView.apply(app, null)

    /**
     * Reads ImageView's private mResource field, which holds the resource id the notification
     * layout set; the drawable alone would not say which icon it came from.
     */
    private fun iconOf(v: View, id: Int) = ReflectionHelpers.getField<Int>(v.findViewById<ImageView>(id), "mResource")

    private fun deliverStarted() {
        // A tapped notification button shows up as the next started-service intent; this hands it
        // to the already running service. The start id is always 2, since the test never checks
        // it.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page side: the script that the activity injects, run by a JavaScript engine over a small page
     *  (buttons by aria-label, one audio element of track 7, the API's track info, a clock that tick moves). */
    private fun bridgeOnPage(page: String): Context {
        // Calling the private injectBridge makes the injected script the WebView's last evaluated
        // JavaScript, which the second eval below then runs on the fake page.
        ReflectionHelpers.callInstanceMethod<Any>(activity.get(), "injectBridge")
        // The option only silences GraalVM's warning about running without a compiler.
        return Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build().apply {
            // Date.now returns the variable now, setTimeout queues callbacks and tick moves the
            // clock, running due callbacks earliest first, including ones scheduled along the way.
            // With timers at 300 and 900, tick(1000) runs 300 first; if that adds one 500 ms
            // later, it runs at 800, before 900. querySelector counts reads in reads and returns a
            // clickable element only for labels present in labels; fetch always resolves to info.
            eval("js", """
                var window = globalThis, now = 0, timers = [], reads = 0, clicks = {}, labels = {};
                var audio = {paused: true, ended: false, currentSrc: '/api/tracks/7/stream', currentTime: 0, duration: 60};
                var info = {title: 'Song', artist: 'Artist'};
                Date.now = function(){ return now; };
                function setTimeout(f, ms){ timers.push({at: now + ms, f: f}); }
                function setInterval(){}
                function tick(ms){
                  now += ms;
                  for (;;) {
                    var due = timers.filter(function(t){ return t.at <= now; }).sort(function(a, b){ return a.at - b.at; })[0];
                    if (!due) return;
                    timers.splice(timers.indexOf(due), 1);
                    due.f();
                  }
                }
                var document = {
                  querySelector: function(sel){
                    reads++;
                    var m = /aria-label="([^"]+)"/.exec(sel), label = m && m[1];
                    return label && labels[label] ? {click: function(){ clicks[label] = (clicks[label] || 0) + 1; labels[label](); }} : null;
                  },
                  querySelectorAll: function(sel){ return sel === 'audio,video' ? [audio] : []; },
                  addEventListener: function(){}
                };
                var navigator = {}, location = {pathname: '/', origin: 'https://music-host.example'}, history = {pushState: function(){}};
                var LumiNative = {onPlayback: function(){}};
                function fetch(){ return Promise.resolve({ok: true, json: function(){ return info; }}); }
            """ + page)
            // The qualifier is needed because inside this function the parameter page hides the
            // property page.
            eval("js", this@WebAppTest.page)
        }
    }

    @After
    fun stopService() {
        // Destroys the service only if a test built one, so no live service is left for the next
        // test.
        service?.destroy()
    }

    @Test
    fun pagePlaybackStartsTheServiceAndItsNotification() {
        open()
        pagePlays("Song")
        var shade = shade()
        assertEquals("Song", shade.findViewById<TextView>(R.id.notif_title).text.toString())
        assertEquals("Artist of Song", shade.findViewById<TextView>(R.id.notif_artist).text.toString())
        // While playing, the play button shows the pause icon; after the paused report below it
        // shows the play icon.
        assertEquals(R.drawable.ic_notif_pause, iconOf(shade, R.id.notif_play))

        pagePlays("Song", playing = false)
        shade = shade()
        assertEquals(R.drawable.ic_notif_play, iconOf(shade, R.id.notif_play))
    }

    @Test
    fun notificationButtonsAndSessionControlsReachThePage() {
        open()
        pagePlays("Song")
        shade().findViewById<View>(R.id.notif_next).performClick()
        deliverStarted()
        // The activity passes commands as double-quoted string arguments to the page's handler.
        assertTrue(page.contains("window.__lumiAndroid.handle(\"next\")"))
        shade().findViewById<View>(R.id.notif_play).performClick()
        deliverStarted()
        assertTrue(page.contains("handle(\"pause\")"))

        // the lock screen's seek, as the system hands it to the media session
        val session = ReflectionHelpers.getField<android.media.session.MediaSession>(WebPlaybackService.instance, "session")
        // mCbStub is the framework MediaSession's binder stub, through which system controllers
        // deliver callbacks. Calling its onSeekTo directly makes the seek look like it came from
        // outside the app.
        val stub = ReflectionHelpers.getField<Any>(session, "mCbStub")
        stub.javaClass.methods.first { it.name == "onSeekTo" }.invoke(stub, app.packageName, 1, 1000, 61_000L)
        // The seek reaches the page only after queued work runs, so the test waits for it. The
        // 61000 ms position arrives unchanged in the command.
        idleUntil { page.contains("handle(\"seek:61000\")") }
    }

    @Test
    fun coverFromTheServerOrThePlaceholder() {
        val token = backend.openSession(newUser())
        // The session cookie is set for the backend's address so that the service's cover request
        // carries it, which the single served GET checks below.
        CookieManager.getInstance().setCookie(backend.baseUrl, "tm_session=$token")
        open()
        val good = "${backend.baseUrl}/api/tracks/1/cover"
        pagePlays("Song", cover = good)
        val s = WebPlaybackService.instance!!
        // Waits until a real cover, not the placeholder, has been decoded.
        idleUntil { s.coverBitmap != null && s.coverBitmap !== s.placeholderBitmap }
        val shown = (shade().findViewById<ImageView>(R.id.notif_cover).drawable as BitmapDrawable).bitmap
        assertEquals(768, shown.width)
        assertEquals("tm_session=$token", served("GET", "/api/tracks/1/cover").single().getHeader("Cookie"))

        val missing = "${backend.baseUrl}/api/tracks/2/cover"
        pagePlays("Other", cover = missing)
        // The failed URL is remembered and the placeholder comes back. The earlier good URL must
        // not be marked as failed.
        idleUntil { missing in s.failedCovers }
        assertSame(s.placeholderBitmap, s.coverBitmap)
        assertFalse(good in s.failedCovers)
    }

    @Test
    fun bridgeScriptOnThePage() {
        open()
        // a skip while the full player is closed opens it, then skips one track
        bridgeOnPage("labels['Открыть плеер'] = function(){ labels['Следующий трек'] = function(){}; };").use { js ->
            js.eval("js", "window.__lumiAndroid.handle('next'); tick(1000)")
            // Handling 'next' clicks the open-player label, whose handler only then registers the
            // next-track button. The timers run by tick(1000) must then click that button exactly
            // once.
            assertEquals(1, js.eval("js", "clicks['Следующий трек']").asInt())
        }
        // a track that the API gives no artist: the page is read for two syncs, not re-entered until the stack runs out
        bridgeOnPage("info.artist = ''").use { js ->
            val reads = js.eval("js", "reads").asInt()
            // An empty artist makes the script look at the page again. A bound of 10 querySelector
            // calls catches a re-entering loop long before it would overflow the stack.
            assertTrue("$reads reads", reads < 10)
        }
    }

    @Test
    fun urlRulesAndBack() {
        open()
        val client = shadowOf(webView).webViewClient
        // shouldOverrideUrlLoading returning false leaves the URL to the WebView; true means the
        // activity took it over.
        fun opens(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(opens("https://music-host.example/library"))
        assertFalse(opens("https://m.music-host-mirror.example/"))
        assertTrue(opens("https://music-host.example/admin/users"))
        assertTrue(opens("https://t.me/lumi_bot"))
        val sent = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        // The external link is handed to the system as a VIEW intent for the same URL.
        assertEquals("https://t.me/lumi_bot", sent.dataString)

        shadowOf(webView).setCanGoBack(true)
        activity.get().onBackPressedDispatcher.onBackPressed()
        // With history available, back goes back once in the WebView instead of finishing the
        // activity.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.get().isFinishing)
    }

    @Test
    fun finishingStopsTheWebPlayback() {
        open()
        pagePlays("Song")
        // finish() comes before the lifecycle calls, so isFinishing is already true when the
        // activity is destroyed.
        activity.get().finish()
        activity.pause().stop().destroy()
        val stop = shadowOf(app).nextStartedService
        assertEquals("online.welvinia.android.web.STOP", stop.action)
        service!!.withIntent(stop).startCommand(0, 3)
        // Delivering the activity's STOP intent, with start id 3, makes the service stop itself
        // and leaves no notification behind.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
