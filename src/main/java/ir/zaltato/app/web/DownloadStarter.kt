/*
 * Checks that a download URL is http or https, builds a DownloadManager request that carries the
 * WebView's cookies and user agent, enqueues it, and reports success or failure with a short
 * toast.
 */
package ir.zaltato.app.web

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import ir.zaltato.app.R

/**
 * Downloads files through the system [DownloadManager] into the public Downloads
 * folder, naming them with [URLUtil.guessFileName].
 */
object DownloadStarter {

    fun enqueue(
        context: Context,
        url: String,
        userAgent: String,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        // Any other scheme gets the failure toast and nothing is queued.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                // Carry the webview's session, so authenticated downloads work.
                val cookies = try {
                    CookieManager.getInstance().getCookie(url)
                } catch (_: Exception) {
                    // If the cookie lookup fails, only the Cookie header is dropped; the download
                    // still goes ahead without it.
                    null
                }
                if (!cookies.isNullOrBlank()) addRequestHeader("Cookie", cookies)
                if (userAgent.isNotBlank()) addRequestHeader("User-Agent", userAgent)

                // The same guessed name is used as the notification title and as the file name
                // under Downloads.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                setMimeType(mimeType)
                setTitle(fileName)
                setDescription(context.getString(R.string.app_name))
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }

            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            // Any exception while building or enqueuing the request is swallowed and shown as the
            // failure toast, so the caller gets no signal.
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
