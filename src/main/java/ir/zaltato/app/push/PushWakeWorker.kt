package ir.zaltato.app.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Background "wake" worker: reads the WebView's session cookie, polls the
 * in-app endpoint natively and shows a notification for new events.
 */
class PushWakeWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Reads cookies first; a failure there retries, while a missing or blank cookie ends with
     * success and no network call.
     */
    override suspend fun doWork(): Result {
        // CookieManager is read on the main thread.
        val cookies = try {
            readCookies()
        } catch (e: Throwable) {
            return Result.retry()
        }

        return try {
            if (cookies.isNullOrBlank()) {
                // No session to act as.
                return Result.success()
            }

            val fetch = PushWakeClient().fetch(cookies, WebViewUaStore.read(applicationContext))

            when (fetch) {
                is WakeFetch.Event -> {
                    // When notifications cannot be posted, the event is not marked seen, so a
                    // later run can still show it.
                    if (NotificationPresenter.canPost(applicationContext)) {
                        val deduper = NotificationDeduper(PrefsSeenStore(applicationContext))
                        val payload = fetch.payload
                        if (deduper.markIfNew(payload.type, payload.ids, payload.body)) {
                            NotificationPresenter.show(applicationContext, payload)
                        }
                    }
                    Result.success()
                }

                WakeFetch.Empty, WakeFetch.LoggedOut ->
                    // Nothing to show, or no valid session: end quietly without retrying.
                    Result.success()

                WakeFetch.TransientFailure -> Result.retry()
            }
        } catch (e: Exception) {
            // Any exception from fetching, deduping or posting is retried.
            Result.retry()
        }
    }

    private suspend fun readCookies(): String? =
        suspendCancellableCoroutine { cont ->
            Handler(Looper.getMainLooper()).post {
                // A CookieManager failure is rethrown in doWork, which retries.
                val value = runCatching {
                    CookieManager.getInstance().getCookie(PushWakeClient.COOKIE_URL)
                }
                // Skips resuming if the worker was cancelled while the post was still queued.
                if (cont.isActive) cont.resumeWith(value)
            }
        }
}
