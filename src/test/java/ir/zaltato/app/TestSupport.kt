package ir.zaltato.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts MainActivity as the launcher or a notification tap does, and returns it with its WebView. */
fun launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)):
    Pair<MainActivity, WebView> {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    return activity to webViewOf(activity)
}

fun webViewOf(activity: MainActivity): WebView =
    activity.findViewById<FrameLayout>(R.id.web_container)!!.getChildAt(0) as WebView

/** A navigation request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
