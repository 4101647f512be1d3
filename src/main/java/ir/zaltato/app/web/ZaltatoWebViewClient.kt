package ir.zaltato.app.web

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ir.zaltato.app.url.UrlPolicy

/**
 * Keeps allowed navigation inside the app, opens external URLs through
 * [ExternalNavigator] and blocks the rest, as decided by [UrlPolicy].
 */
class ZaltatoWebViewClient(private val listener: Listener) : WebViewClient() {

    /**
     * onMainFrameError can arrive from both a load error and a certificate error for the same
     * page.
     */
    interface Listener {
        fun onMainFrameStarted(url: String?)
        fun onMainFrameFinished(url: String?)
        fun onMainFrameError()
        fun onRendererGone()
    }

    /**
     * Returning `false` keeps the navigation inside WebView.
     * Returning `true` cancels WebView navigation after an explicit decision.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        // Subframe navigations are left to WebView.
        if (!request.isForMainFrame) {
            false
        } else {
            route(view, request.url.toString())
        }

    /** Kept for API 23 devices, which do not call the WebResourceRequest overload. */
    @Deprecated("Kept for API 23, which does not call the WebResourceRequest overload.")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = route(view, url)

    private fun route(view: WebView, url: String): Boolean {
        val inAppUrl = UrlPolicy.preferHttpsForZaltato(url)
        // An upgraded URL is loaded afresh only when the policy keeps it in the app; otherwise the
        // original URL is judged unchanged, so an upgrade never sends a link outside.
        if (inAppUrl != url && UrlPolicy.decide(inAppUrl) == UrlPolicy.Destination.IN_APP) {
            view.loadUrl(inAppUrl)
            return true
        }
        return when (UrlPolicy.decide(url)) {
            UrlPolicy.Destination.IN_APP -> false
            // Blocked URLs are cancelled without opening anything.
            UrlPolicy.Destination.BLOCKED -> true
            UrlPolicy.Destination.EXTERNAL_BROWSER,
            UrlPolicy.Destination.EXTERNAL_APP -> {
                // Both external kinds share one opener; returning true stops WebView loading the
                // URL itself.
                ExternalNavigator.open(view.context, url)
                true
            }
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        listener.onMainFrameStarted(url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        listener.onMainFrameFinished(url)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Subresource failures are ignored so one broken asset does not mark the whole page as
        // failed.
        if (request.isForMainFrame) {
            listener.onMainFrameError()
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Never proceed past a certificate error; report it only when it
        // concerns the current page or the page cannot be told apart.
        handler.cancel()
        val failingUrl = error.url
        val currentUrl = view.url
        // A missing URL on either side counts as the current page, so an error that cannot be
        // placed is still reported.
        val isMainFrameFailure = currentUrl.isNullOrBlank() ||
            failingUrl.isNullOrBlank() ||
            failingUrl == currentUrl
        if (isMainFrameFailure) {
            listener.onMainFrameError()
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning true keeps the app process alive after the renderer is gone.
        listener.onRendererGone()
        return true
    }
}
