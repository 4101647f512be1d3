package ir.zaltato.app.web

import android.net.Uri
import android.webkit.JavascriptInterface
import ir.zaltato.app.MainActivity
import ir.zaltato.app.push.NotificationPresenter
import ir.zaltato.app.url.UrlPolicy

/**
 * Deliberately narrow JavaScript surface. The page may learn only that it is running
 * inside an app, whether the app may notify, and may ask for that permission — never
 * a file path, an account token, or anything else about the device.
 *
 * The permission request is honoured only while the page currently loaded in our
 * WebView is a product host.
 */
class ZaltatoJsBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun isApp(): Boolean = true

    /**
     * Runs on the WebView's bridge thread, not the UI thread.
     */
    @JavascriptInterface
    fun notificationsEnabled(): Boolean = NotificationPresenter.canPost(activity)

    @JavascriptInterface
    fun requestNotificationPermission() {
        // Bridge calls arrive off the UI thread; the page URL and the permission request are
        // handled on it.
        activity.runOnUiThread {
            // The host is checked when this runs, not when the page called; a missing page or host
            // becomes null and is left to isZaltatoAppHost.
            val current = activity.currentPageUrl()?.let { Uri.parse(it)?.host }
            if (!UrlPolicy.isZaltatoAppHost(current)) return@runOnUiThread
            activity.requestNotificationPermission(true)
        }
    }
}
