/*
 * Downloads a cover image on the IO dispatcher, sending any WebView cookies for the URL, then
 * decodes and scales it. The result is applied to the service only if its epoch and URL still
 * match this request. On failure the URL is added to failedCovers and the placeholder is shown; on
 * success it is removed; either way the notification is re-pushed.
 */
package online.welvinia.android.web

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.CookieManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal class LoadCover(
	private val epoch: Int,
	private val service: WebPlaybackService,
	private val url: String,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		val bmp = withContext(Dispatchers.IO) {
			try {
				val rb = Request.Builder().url(url).get()
				CookieManager.getInstance().getCookie(url)?.let { if (it.isNotBlank()) rb.header("Cookie", it) }
				service.http.newCall(rb.build()).execute().use { resp ->
					if (!resp.isSuccessful) return@use null
					val bytes = resp.body?.bytes() ?: return@use null
					val full = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@use null
					// Downscale the cover to a fixed 768×768 to keep its heap use small.
					val scaled = Bitmap.createScaledBitmap(full, 768, 768, true)
					// createScaledBitmap may return the same object when sizes already match, so
					// only a distinct original is recycled.
					if (scaled !== full) full.recycle()
					scaled
				}
			} catch (e: Exception) {
				// Network and I/O errors fall through to the same null path as a failed decode.
				null
			}
		}
		// A newer cover request superseded this one.
		if (epoch != service.coverEpoch || service.coverUrl != url) return
		if (bmp == null) {
			service.failedCovers.add(url)
			service.coverBitmap = service.placeholderBitmap
		} else {
			service.failedCovers.remove(url)
			service.coverBitmap = bmp
		}
		service.pushNotification(true)
	}
}
