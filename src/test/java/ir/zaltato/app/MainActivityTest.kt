/*
 * Drives MainActivity in Robolectric and checks how it behaves. The tests cover which URL loads at
 * start and on a notification tap, and how links, popups, downloads, file picks and page
 * permission requests are handled. They also cover the error panel, a lost renderer and the back
 * key. Each test starts the activity with start(), reaches its WebView with webView(), and calls
 * the clients that the WebView shadow recorded, as the engine would. Runtime permission dialogs
 * are played by asked() and answerPermission(). The first start asks for POST_NOTIFICATIONS, so
 * tests that need another dialog answer that one first.
 */
package ir.zaltato.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient

import ir.zaltato.app.url.UrlPolicy
import ir.zaltato.app.push.WebViewUaStore
import ir.zaltato.app.web.ZaltatoJsBridge

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Registering ShadowFileChooserParams makes FileChooserParams.parseResult return the picked URIs
 * even though there is no WebView engine here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun tap(url: String) = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_URL, url)

    /**
     * Hands a main-frame navigation to the WebView's client. True means the client took the URL
     * over and the WebView must not load it. False lets the WebView load it itself.
     */
    private fun route(webView: WebView, url: String) =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url))

    /** The permissions that the activity's pending runtime permission request asks for. */
    private fun asked(activity: MainActivity): List<String>? = shadowOf(activity).peekNextStartedActivityForResult()
        ?.intent?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList()

    /** Answers the activity's pending runtime permission request as the user does. */
    private fun answerPermission(activity: MainActivity, granted: Boolean) {
        // nextStartedActivityForResult takes the pending request off the queue. Each call
        // therefore answers one dialog, and a later asked() sees the following one.
        val ask = shadowOf(activity).nextStartedActivityForResult.intent
        val names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // The grant goes into the shadow first because the activity's callback checks
        // checkSelfPermission again instead of reading the result array.
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivers the dialog's result through the activity result registry, with the same result
        // for every asked name.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
    }

    /**
     * A page's permission request with a fixed origin and fixed resources. It records what the
     * activity grants or whether it denies, so a test can read the answer afterwards. granted
     * stays null until grant is called.
     */
    private class PageRequest(private val origin: String, private vararg val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources(): Array<String> = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /**
     * Chooser parameters in MODE_OPEN with the given accept types. The test varies only the accept
     * types, which decide whether the camera is offered.
     */
    private class Params(private vararg val accept: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes(): Array<String> = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun startLoadsStartUrlWithBridge() {
        val webView = start().get().webView()
        // With no EXTRA_URL the start URL loads.
        assertEquals(UrlPolicy.START_URL, shadowOf(webView).lastLoadedUrl)
        val bridge = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as ZaltatoJsBridge
        assertTrue(bridge.isApp())
        // The WebView's user agent is stored at creation so the background worker can send the
        // same one.
        assertEquals(webView.settings.userAgentString, WebViewUaStore.read(app))
    }

    @Test
    fun notificationUrlOpensAndOutsideOneFallsBack() {
        // A relative click path loads on the portal host. A later intent to another host goes
        // through onNewIntent, is not followed, and START_URL loads instead.
        val controller = start(tap("/app/chat/5"))
        assertEquals("https://portal.example/app/chat/5", shadowOf(controller.get().webView()).lastLoadedUrl)
        controller.newIntent(tap("https://evil.example/app/"))
        assertEquals(UrlPolicy.START_URL, shadowOf(controller.get().webView()).lastLoadedUrl)
    }

    @Test
    fun linksAreRouted() {
        val webView = start().get().webView()
        // Clears earlier started activities so the checks below see only what routing starts.
        shadowOf(app).clearNextStartedActivities()
        // An https portal URL stays in the WebView. Its http form is taken over and loaded again
        // as https in the same view.
        assertFalse(route(webView, "https://portal.example/app/chat"))
        assertTrue(route(webView, "http://portal.example/app/chat"))
        assertEquals("https://portal.example/app/chat", shadowOf(webView).lastLoadedUrl)
        // A tel: link opens the dialer, and an outside https page goes out as ACTION_VIEW. A
        // javascript: URL is taken over with nothing started.
        assertTrue(route(webView, "tel:+982100000000"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
        assertTrue(route(webView, "https://example.com/page"))
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://example.com/page", it.dataString)
        }
        assertTrue(route(webView, "javascript:alert(1)"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun intentLinkWithNoAppFallsBackOrToasts() {
        val webView = start().get().webView()
        // An intent: link to a package that is not installed, with a percent-encoded
        // browser_fallback_url.
        val link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscanner;end"
        // checkActivities(true) makes startActivity throw when nothing resolves, as on a device.
        // With no browser for the fallback either, the client shows the no_app toast.
        shadowOf(app).checkActivities(true)
        assertTrue(route(webView, link))
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast())

        // Once a browser handling https VIEW is registered, the same link opens the decoded
        // fallback URL.
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("https")
        })
        shadowOf(app).clearNextStartedActivities()
        route(webView, link)
        assertEquals("https://example.com/scanner", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun popupFirstNavigationIsRouted() {
        val webView = start().get().webView()
        // onCreateWindow receives a Message whose obj is a WebViewTransport. The client places the
        // popup's WebView there, and the test reads it back as probe.
        val transport = webView.WebViewTransport()
        val message = Handler(Looper.getMainLooper()).obtainMessage(0, transport)
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        val probe = transport.webView
        // The popup's first navigation is loaded in the main WebView, upgraded to https, and the
        // popup WebView is then destroyed.
        shadowOf(probe).webViewClient.shouldOverrideUrlLoading(probe, request("http://portal.example/app/doc/1"))
        assertEquals("https://portal.example/app/doc/1", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(probe).wasDestroyCalled())
    }

    @Test
    fun downloadCarriesSessionAndUserAgent() {
        val webView = start().get().webView()
        // DownloadManager fetches outside the WebView, so the portal's session cookie must be
        // copied into the request's headers.
        CookieManager.getInstance().setCookie("https://portal.example/app/", "sid=abc")
        val listener = shadowOf(webView).downloadListener
        listener.onDownloadStart(
            "https://portal.example/app/files/report.pdf", "UA/1", "attachment; filename=\"report.pdf\"",
            "application/pdf", 10,
        )
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "sid=abc" })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "UA/1" })
        // The title comes from the filename in the content disposition.
        assertEquals("report.pdf", request.title)
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // A blob: URL is not enqueued, so the request count stays at 1 and the failure toast
        // shows.
        listener.onDownloadStart("blob:https://portal.example/1", "UA/1", null, "application/pdf", 10)
        assertEquals(1, manager.requestCount)
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserAsksForCameraAndDeliversFiles() {
        val activity = start().get()
        val webView = activity.webView()
        val chrome = shadowOf(webView).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        // Refuses the start-up notification dialog so that the camera ask is the next pending
        // request.
        answerPermission(activity, granted = false)
        // An image accept type makes the activity ask for CAMERA before any picker opens.
        assertTrue(chrome.onShowFileChooser(webView, { answers.add(it) }, Params("image/*")))
        assertEquals(listOf(Manifest.permission.CAMERA), asked(activity))
        answerPermission(activity, granted = true)
        // After the grant, the chooser carries one capture intent whose output is a FileProvider
        // URI.
        var chooser = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        @Suppress("DEPRECATION")
        val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("ir.zaltato.app.fileprovider", photo.authority)
        // RESULT_OK with no data means the camera was used, so the page gets the URI prepared for
        // the photo.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), answers.last())

        // CAMERA is now held, so the chooser opens without a dialog. A picked content URI comes
        // back through parseResult.
        val picked = Uri.parse("content://media/external/images/1")
        chrome.onShowFileChooser(webView, { answers.add(it) }, Params("image/*"))
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.last())

        // A cancelled pick still answers the page, with null, so each of the three chooser calls
        // got exactly one answer.
        chrome.onShowFileChooser(webView, { answers.add(it) }, Params("application/pdf"))
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(3, answers.size)
        assertNull(answers.last())
    }

    @Test
    fun pagePermissionNeedsProductHostAndRuntimePermission() {
        val activity = start().get()
        val chrome = shadowOf(activity.webView()).webChromeClient
        // Refuses the start-up notification dialog first.
        answerPermission(activity, granted = false)
        // An origin outside the product host is denied at once, with no dialog.
        val outside = PageRequest("https://example.com/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(outside)
        assertTrue(outside.denied)

        // On the product host, with CAMERA missing, the request is held while CAMERA is asked for,
        // and a refusal denies it.
        val refused = PageRequest("https://portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(refused)
        assertEquals(listOf(Manifest.permission.CAMERA), asked(activity))
        answerPermission(activity, granted = false)
        assertTrue(refused.denied)

        // MIDI sysex has no entry in WEB_PERMISSIONS. Only RECORD_AUDIO is asked for, and only the
        // audio resource is granted.
        val allowed = PageRequest(
            "https://portal.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX,
        )
        chrome.onPermissionRequest(allowed)
        answerPermission(activity, granted = true)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), allowed.granted)
    }

    @Test
    fun bridgeAsksNotificationPermissionOnlyOnProductPage() {
        val activity = start().get()
        val webView = activity.webView()
        val bridge = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as ZaltatoJsBridge
        // The first start asks on its own. Refusing keeps that start-up ask from repeating, but
        // asks from the page still go through.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked(activity))
        answerPermission(activity, granted = false)
        // The bridge checks currentPageUrl, so on an outside page it asks nothing.
        webView.loadUrl("https://example.com/")
        bridge.requestNotificationPermission()
        assertNull(asked(activity))
        // On the product page the ask is launched despite the earlier refusal, since a page ask
        // skips the rationale check.
        webView.loadUrl(UrlPolicy.HOME_URL)
        bridge.requestNotificationPermission()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked(activity))
    }

    @Test
    fun errorPanelShowsAndRetryReloads() {
        val activity = start().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        val panel = activity.findViewById<View>(R.id.error_panel)!!
        // A name-lookup failure as the engine reports it.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A sub-resource error leaves the panel hidden; only a main-frame error shows it.
        client.onReceivedError(webView, request("https://portal.example/app/a.png", mainFrame = false), error)
        assertEquals(View.GONE, panel.visibility)
        client.onReceivedError(webView, request(UrlPolicy.START_URL), error)
        assertEquals(View.VISIBLE, panel.visibility)
        // Retry reloads the page, and the next main-frame start hides the panel again.
        activity.findViewById<View>(R.id.retry_button)!!.performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        client.onPageStarted(webView, UrlPolicy.START_URL, null)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun goneRendererIsReplaced() {
        // Starts on a notification URL so the replacement can be checked to load the page the lost
        // WebView showed.
        val activity = start(tap("/app/chat/5")).get()
        val old = activity.webView()
        // A crashed renderer makes the activity destroy the old WebView and build a new one. The
        // new one has the bridge attached again and loads the last URL.
        shadowOf(old).webViewClient.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        val fresh = activity.webView()
        assertNotSame(old, fresh)
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertEquals("https://portal.example/app/chat/5", shadowOf(fresh).lastLoadedUrl)
        assertTrue(shadowOf(fresh).getJavascriptInterface(MainActivity.BRIDGE_NAME) is ZaltatoJsBridge)
    }

    @Test
    fun backGoesBackInPageHistoryThenLeaves() {
        val activity = start().get()
        // With page history, back goes back in the page and the activity stays. Without it, the
        // callback disables itself, passes back on and the activity finishes.
        shadowOf(activity.webView()).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView()).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
