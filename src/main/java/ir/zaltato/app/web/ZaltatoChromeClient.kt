package ir.zaltato.app.web

import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ir.zaltato.app.url.UrlPolicy

/**
 * Routes what a page asks of the WebView to the [Host]: opening a file picker,
 * permission requests, responding to `window.open`, and reporting progress.
 */
class ZaltatoChromeClient(
    private val host: Host,
) : WebChromeClient() {

    interface Host {
        fun onProgress(progress: Int)

        /** Show a file picker for the page and answer [callback] with the result. */
        fun onShowFileChooser(
            params: FileChooserParams?,
            callback: ValueCallback<Array<Uri>>?,
        ): Boolean

        fun onWebPermissionRequest(request: PermissionRequest)

        /** Navigate the WebView itself (used for synthesised `window.open`). */
        fun openInSameView(url: String)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        host.onProgress(newProgress)
    }

    /**
     * The host's answer passes straight through; true means the host now owns filePathCallback.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean = host.onShowFileChooser(fileChooserParams, filePathCallback)

    override fun onPermissionRequest(request: PermissionRequest) {
        host.onWebPermissionRequest(request)
    }

    /**
     * `window.open()` arrives here as an unattached [WebView]. Watch what it tries
     * to load and then discard it: a popup is never a second in-app window.
     */
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // Returning false tells the WebView that no window was created.
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false

        // The probe is never attached to a layout, so nothing it loads is ever shown.
        val probe = WebView(view.context)
        probe.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                dispatch(v, request.url.toString())
                // true stops the probe itself from loading; it only observes the popup's first
                // navigation.
                return true
            }

            @Deprecated("Kept for API 23.")
            override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
                dispatch(v, url)
                return true
            }

            private fun dispatch(v: WebView, url: String) {
                // IN_APP URLs load in the main view, preferring https for the product hosts;
                // destinations not listed here are dropped.
                when (UrlPolicy.decide(url)) {
                    UrlPolicy.Destination.IN_APP ->
                        host.openInSameView(UrlPolicy.preferHttpsForZaltato(url))
                    UrlPolicy.Destination.EXTERNAL_BROWSER,
                    UrlPolicy.Destination.EXTERNAL_APP ->
                        ExternalNavigator.open(v.context, url)
                    else -> Unit
                }
                // The probe has done its job; free it rather than leave it to GC.
                v.destroy()
            }
        }

        // A popup that never navigates is freed when it closes, or at the latest with its opener.
        probe.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView) = window.destroy()
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) = probe.destroy()
        })

        transport.webView = probe
        // Handing the probe over through the transport is what makes the WebView send the popup's
        // navigation to the probe's client.
        resultMsg.sendToTarget()
        return true
    }
}
