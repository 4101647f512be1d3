/*
 * Runs the polling push path end to end against a loopback HTTP server. The debug wake work reads
 * the session cookie and stored user agent and calls the wake endpoint. It then posts a
 * notification whose tap opens MainActivity on the event's click URL. LocalPortal takes each https
 * request for portal.example, records its headers and answers with the status and body the test
 * set; setUp resets it to one message event. runWake drives WorkManager's test driver until the
 * work succeeds or is queued for retry. Tests then check the outcome and what was posted.
 */
package ir.zaltato.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.webkit.CookieManager

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer

import ir.zaltato.app.MainActivity
import ir.zaltato.app.R
import ir.zaltato.app.start
import ir.zaltato.app.webView

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The wake endpoint's server, on loopback: every https request to portal.example in this JVM goes to
 * it, and it answers what the test gives it. Nothing leaves the machine.
 */
private object LocalPortal {
    /**
     * Read on every exchange. answer() sets status and body together, turns refuse off and clears
     * the recorded requests.
     */
    var status = 200
    var body = ""
    var refuse = false
    val requests = mutableListOf<Headers>()

    /**
     * Port 0 lets the system pick a free loopback port. The server starts once, when the object is
     * first used.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange.requestHeaders)
            val bytes = body.toByteArray()
            // A length of -1 tells the JDK server there is no body, so an empty body sends headers
            // only.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        // A URL made with this one as context keeps the JDK's own https handler for other hosts.
        val jdkHttps = URL("https://localhost/")
        // The JVM accepts this factory only once, so it is installed in the object's one-time
        // initializer.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    // Other hosts are opened through the JDK's https handler, reached with
                    // jdkHttps as the URL's context.
                    if (url.host != "portal.example") return URL(jdkHttps, url.toExternalForm()).openConnection()
                    // For refuse, the port comes from a socket that was just closed, so no server
                    // listens there.
                    val port = if (refuse) ServerSocket(0).use { it.localPort } else server.address.port
                    // Rewrites the request to plain http on loopback, keeping the path and query
                    // from url.file.
                    return URL("http", InetAddress.getLoopbackAddress().hostAddress, port, url.file).openConnection()
                }
            }
        }
    }

    fun answer(status: Int, body: String = "") {
        this.status = status
        this.body = body
        refuse = false
        requests.clear()
    }
}

@RunWith(RobolectricTestRunner::class)
class PushWakeWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!

    /**
     * A wake response in JSON, with title, click_url and type set per test.
     */
    private fun event(title: String = "سلام", clickUrl: String = "/app/chat/5", type: String = "message") =
        """{"success":true,"type":"$type","title":"$title","body":"پیام تازه","click_url":"$clickUrl","message_id":7}"""

    @Before
    fun setUp() {
        // A test WorkManager whose executor runs work synchronously. The test driver below then
        // lifts delays and constraints.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // Notifications are allowed unless a test denies them.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The worker needs a cookie for COOKIE_URL; without one it ends with no request.
        CookieManager.getInstance().setCookie(PushWakeClient.COOKIE_URL, "sid=abc")
        WebViewUaStore.save(app, "ZaltatoUA/1")
        LocalPortal.answer(200, event())
    }

    /**
     * Starts polling as the app does and runs its debug wake work as WorkManager runs it; the main
     * looper is idled meanwhile, since the worker reads the cookie there. True when it succeeded,
     * false when it is to be retried.
     */
    private fun runWake(): Boolean {
        PushProviders.current().start(app)
        val workManager = WorkManager.getInstance(app)
        // Starting the provider enqueues the debug work. Its id lets the driver mark its
        // constraints and initial delay as met so it runs now.
        val id = workManager.getWorkInfosForUniqueWork(PollingPushProvider.UNIQUE_DEBUG).get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        driver.setAllConstraintsMet(id)
        driver.setInitialDelayMet(id)
        // Up to 500 rounds of 10 ms. ENQUEUED with a counted run attempt means WorkManager has
        // scheduled a retry.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfoById(id).get()!!
            if (info.state == WorkInfo.State.SUCCEEDED) return true
            if (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return false
            Thread.sleep(10)
        }
        throw AssertionError("the wake work did not end")
    }

    private fun posted(): List<Notification> = shadowOf(notificationManager).allNotifications

    @Test
    fun eventIsNotifiedAndItsTapOpensItsPage() {
        assertTrue(runWake())
        // Exactly one request reached the server, with the cookie, the stored user agent and a
        // JSON Accept header.
        val request = LocalPortal.requests.single()
        assertEquals("sid=abc", request.getFirst("Cookie"))
        assertEquals("ZaltatoUA/1", request.getFirst("User-Agent"))
        assertEquals("application/json", request.getFirst("Accept"))

        val notification = posted().single()
        assertEquals(NotificationPresenter.CHANNEL_ID, notification.channelId)
        assertEquals("سلام", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("پیام تازه", notification.extras.getString(Notification.EXTRA_TEXT))
        // The tap targets MainActivity with the click path made absolute on portal.example, and
        // starting the activity with it loads that page.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://portal.example/app/chat/5", tap.getStringExtra(MainActivity.EXTRA_URL))
        assertEquals("https://portal.example/app/chat/5", shadowOf(start(tap).get().webView()).lastLoadedUrl)
    }

    @Test
    fun repeatIsDroppedAndBlankTitleTakesTypeDefault() {
        // The same event fetched again succeeds but posts nothing, even though the first
        // notification was cancelled.
        runWake()
        notificationManager.cancelAll()
        assertTrue(runWake())
        assertEquals(emptyList<Notification>(), posted())

        // A whitespace title on incoming_call falls back to the call title string.
        LocalPortal.answer(200, event(title = " ", type = "incoming_call"))
        runWake()
        assertEquals(app.getString(R.string.notification_title_call), posted().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun clickUrlOutsideAppOpensAppRoot() {
        // A click URL on another host is replaced by the app root.
        LocalPortal.answer(200, event(clickUrl = "https://evil.example/app/"))
        runWake()
        assertEquals(
            "https://portal.example/app/",
            shadowOf(posted().single().contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_URL),
        )
    }

    @Test
    fun noCookieEndsWithoutRequest() {
        // With no cookie the work still succeeds, but sends nothing.
        CookieManager.getInstance().removeAllCookies(null)
        assertTrue(runWake())
        assertEquals(0, LocalPortal.requests.size)
    }

    @Test
    fun loggedOutEndsAndServerTroubleRetries() {
        // 401, 403 and 302 end the work as succeeded. A 503 or a refused connection queues it for
        // retry, and none of these posts anything.
        for (status in listOf(401, 403, 302)) {
            LocalPortal.answer(status)
            assertTrue("$status", runWake())
        }
        LocalPortal.answer(503)
        assertEquals(false, runWake())
        LocalPortal.refuse = true
        assertEquals(false, runWake())
        assertEquals(emptyList<Notification>(), posted())
    }

    @Test
    fun eventWaitsUnseenWhileNotificationsAreDenied() {
        // While notifications are denied the work succeeds without posting. Once they are granted,
        // the same event is posted on the next run, so it was not marked seen while it could not
        // be shown.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(runWake())
        assertEquals(emptyList<Notification>(), posted())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runWake()
        assertEquals(1, posted().size)
    }
}
