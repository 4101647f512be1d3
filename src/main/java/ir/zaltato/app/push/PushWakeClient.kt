/*
 * Performs one GET against the wake endpoint and sorts the response into a WakeFetch result; the
 * finally block disconnects the connection on every path.
 */
package ir.zaltato.app.push

import java.net.HttpURLConnection
import java.net.URL

/**
 * Network part of the wake flow: GET the wake endpoint with the session
 * cookie. Maps auth walls and redirects to [WakeFetch.LoggedOut], server
 * errors and exceptions to [WakeFetch.TransientFailure].
 */
class PushWakeClient {

    fun fetch(cookieHeader: String?, userAgent: String?): WakeFetch {
        val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            // Redirects are not followed, so a 3xx reaches the status switch and is reported as
            // LoggedOut.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", "fa-IR,fa")
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            // Null or blank header values are left out rather than sent empty.
            if (!userAgent.isNullOrBlank()) {
                connection.setRequestProperty("User-Agent", userAgent)
            }
            if (!cookieHeader.isNullOrBlank()) {
                connection.setRequestProperty("Cookie", cookieHeader)
            }

            // 200 parses the body, and a null parse result becomes Empty; 401/403 and 3xx become
            // LoggedOut; 5xx is TransientFailure; any other code, e.g. 404, is Empty.
            when (val code = connection.responseCode) {
                200 -> {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val payload = WakePayloadParser.parse(body)
                    if (payload == null) WakeFetch.Empty else WakeFetch.Event(payload)
                }
                401, 403 -> WakeFetch.LoggedOut
                in 300..399 -> WakeFetch.LoggedOut // redirect, treated as logged out
                in 500..599 -> WakeFetch.TransientFailure
                else -> WakeFetch.Empty
            }
        } catch (ex: Exception) {
            // Timeouts, I/O errors and parser exceptions all become TransientFailure instead of
            // propagating.
            WakeFetch.TransientFailure
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val ENDPOINT = "https://portal.example/app/member/push-wake"

        const val COOKIE_URL = "https://portal.example/app/"
    }
}
