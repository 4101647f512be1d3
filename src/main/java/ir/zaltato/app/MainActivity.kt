package ir.zaltato.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat.requireViewById
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ir.zaltato.app.push.WebViewUaStore
import ir.zaltato.app.url.UrlPolicy
import ir.zaltato.app.web.DownloadStarter
import ir.zaltato.app.web.FileChooserController
import ir.zaltato.app.web.ZaltatoChromeClient
import ir.zaltato.app.web.ZaltatoJsBridge
import ir.zaltato.app.web.ZaltatoWebViewClient

/** The one screen: the portal in a WebView, with an error panel and pull-to-refresh. */
class MainActivity : AppCompatActivity(), ZaltatoWebViewClient.Listener, ZaltatoChromeClient.Host {

    private lateinit var container: FrameLayout
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var errorPanel: View
    private lateinit var webView: WebView

    private val fileChooser = FileChooserController(this)

    /** A page's camera or microphone request, held while its runtime permissions are asked for. */
    private var pendingWebRequest: PermissionRequest? = null

    private val webPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        pendingWebRequest?.let(::answer)
        pendingWebRequest = null
    }

    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest's splash theme shows only until the content is ready.
        setTheme(R.style.Theme_Zaltato)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        container = requireViewById(this, R.id.web_container)
        swipeRefresh = requireViewById(this, R.id.swipe_refresh)
        progress = requireViewById(this, R.id.progress)
        errorPanel = requireViewById(this, R.id.error_panel)

        showWebView(urlOf(intent))
        // The WebView sits inside web_container, so the pull starts only at the top of the page.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> webView.canScrollVertically(-1) }
        swipeRefresh.setOnRefreshListener { webView.reload() }
        requireViewById<View>(this, R.id.retry_button).setOnClickListener { webView.reload() }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        if (savedInstanceState == null) requestNotificationPermission(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        webView.loadUrl(urlOf(intent))
    }

    override fun onDestroy() {
        dropWebView()
        super.onDestroy()
    }

    /** The page currently shown; the JavaScript bridge checks its host. */
    fun currentPageUrl(): String? = webView.url

    /**
     * Asks for POST_NOTIFICATIONS on API 33+ when it is missing. [fromPage] is true when the page
     * asked through the bridge; the activity's own ask at start is not repeated once refused.
     */
    fun requestNotificationPermission(fromPage: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (isGranted(permission)) return
        if (!fromPage && shouldShowRequestPermissionRationale(permission)) return
        notificationPermission.launch(permission)
    }

    /** Puts a new WebView into web_container and loads [url] in it. */
    private fun showWebView(url: String) {
        webView = createWebView()
        container.addView(webView)
        webView.loadUrl(url)
    }

    private fun dropWebView() {
        container.removeView(webView)
        webView.destroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView = WebView(this).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // window.open reaches ZaltatoChromeClient.onCreateWindow only with multiple windows on.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        CookieManager.getInstance().setAcceptCookie(true)
        webViewClient = ZaltatoWebViewClient(this@MainActivity)
        webChromeClient = ZaltatoChromeClient(this@MainActivity)
        addJavascriptInterface(ZaltatoJsBridge(this@MainActivity), BRIDGE_NAME)
        setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            DownloadStarter.enqueue(this@MainActivity, url, userAgent, contentDisposition, mimeType)
        }
        // The background worker polls with the same user agent as the page.
        WebViewUaStore.save(this@MainActivity, settings.userAgentString)
    }

    private fun urlOf(intent: Intent?): String =
        UrlPolicy.notificationUrlOrNull(intent?.getStringExtra(EXTRA_URL)) ?: UrlPolicy.START_URL

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** Grants the page the camera and microphone resources whose runtime permission is held. */
    private fun answer(request: PermissionRequest) {
        val allowed = request.resources.filter { WEB_PERMISSIONS[it]?.let(::isGranted) == true }
        if (allowed.isEmpty()) request.deny() else request.grant(allowed.toTypedArray())
    }

    // region ZaltatoWebViewClient.Listener

    override fun onMainFrameStarted(url: String?) {
        errorPanel.visibility = View.GONE
    }

    override fun onMainFrameFinished(url: String?) {
        progress.visibility = View.GONE
        swipeRefresh.isRefreshing = false
    }

    override fun onMainFrameError() {
        errorPanel.visibility = View.VISIBLE
    }

    override fun onRendererGone() {
        val lastUrl = webView.url ?: urlOf(intent)
        dropWebView()
        showWebView(lastUrl)
    }

    // endregion

    // region ZaltatoChromeClient.Host

    override fun onProgress(progress: Int) {
        this.progress.progress = progress
        this.progress.visibility = if (progress < 100) View.VISIBLE else View.GONE
    }

    override fun onShowFileChooser(
        params: WebChromeClient.FileChooserParams?,
        callback: ValueCallback<Array<Uri>>?,
    ): Boolean = fileChooser.show(params, callback)

    override fun onWebPermissionRequest(request: PermissionRequest) {
        val wanted = request.resources.mapNotNull { WEB_PERMISSIONS[it] }
        if (wanted.isEmpty() || !UrlPolicy.isZaltatoAppHost(request.origin?.host)) {
            request.deny()
            return
        }
        val missing = wanted.filterNot(::isGranted)
        if (missing.isEmpty()) {
            answer(request)
        } else {
            pendingWebRequest?.deny()
            pendingWebRequest = request
            webPermissions.launch(missing.toTypedArray())
        }
    }

    override fun openInSameView(url: String) {
        webView.loadUrl(url)
    }

    // endregion

    companion object {
        const val EXTRA_URL = "ir.zaltato.app.EXTRA_URL"

        /** The name under which pages find [ZaltatoJsBridge]. */
        const val BRIDGE_NAME = "ZaltatoBridge"

        /** The page resources that a product-host page may be granted, and what each needs. */
        private val WEB_PERMISSIONS = mapOf(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
        )
    }
}
