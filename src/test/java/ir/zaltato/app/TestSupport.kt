package ir.zaltato.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher does, or as a notification's tap does with its intent. */
fun start(
    intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java),
): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** The WebView that MainActivity put into web_container. */
fun MainActivity.webView(): WebView = findViewById<FrameLayout>(R.id.web_container)!!.getChildAt(0) as WebView

/** A navigation request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
