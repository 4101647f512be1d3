/*
 * Pins down how UrlPolicy routes URLs to in-app, external browser, external app or blocked, its
 * dot-boundary host matching, the filter keeping notification links on the product's /app path,
 * and the http-to-https upgrade.
 */
package ir.zaltato.app.url

import ir.zaltato.app.url.UrlPolicy.Destination

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlPolicyTest {

    @Test
    fun decideSendsEachUrlWhereItBelongs() {
        // On the product host only /app or deeper counts as in-app, so /application and a query
        // naming /app open the browser; the payment host stays in-app, about:blank and blob pass,
        // other about, javascript, data, file and slashless https are blocked.
        mapOf(
            "https://portal.example/app/chat" to Destination.IN_APP,
            " https://WWW.portal.example/app " to Destination.IN_APP,
            "https://portal.example/application" to Destination.EXTERNAL_BROWSER,
            "https://portal.example/?next=/app/" to Destination.EXTERNAL_BROWSER,
            "https://pay.zibal.ir/start" to Destination.IN_APP,
            "https://example.com/" to Destination.EXTERNAL_BROWSER,
            "https://chat.whatsapp.com/x" to Destination.EXTERNAL_APP,
            "tg://resolve?domain=x" to Destination.EXTERNAL_APP,
            "mailto:a@b.example" to Destination.EXTERNAL_APP,
            "about:blank" to Destination.IN_APP,
            "about:config" to Destination.BLOCKED,
            "blob:https://portal.example/1" to Destination.IN_APP,
            "javascript:alert(1)" to Destination.BLOCKED,
            "data:text/html,x" to Destination.BLOCKED,
            "file:///etc/hosts" to Destination.BLOCKED,
            "https:portal.example/app" to Destination.BLOCKED,
            "no scheme" to Destination.BLOCKED,
            "  " to Destination.BLOCKED,
        ).forEach { (url, destination) -> assertEquals(url, destination, UrlPolicy.decide(url)) }
        assertEquals(Destination.BLOCKED, UrlPolicy.decide(null))
    }

    @Test
    fun hostsMatchAtDotBoundary() {
        assertTrue(UrlPolicy.isPaymentHost("pay.zibal.ir"))
        // Case and a trailing dot are ignored, and payment subdomains also match.
        assertTrue(UrlPolicy.isPaymentHost("ZIBAL.IR."))
        // Ending with the domain text without a preceding dot is not enough.
        assertFalse(UrlPolicy.isPaymentHost("evilzibal.ir"))
        assertFalse(UrlPolicy.isPaymentHost("zibal.ir.evil.example"))
        assertTrue(UrlPolicy.isZaltatoAppHost("Portal.Example."))
        // The product check accepts the bare host but not arbitrary subdomains.
        assertFalse(UrlPolicy.isZaltatoAppHost("evil.portal.example"))
        assertFalse(UrlPolicy.isZaltatoAppHost(null))
    }

    @Test
    fun notificationUrlStaysInsideApp() {
        // A relative /app path resolves against the product host, and http becomes https.
        assertEquals("https://portal.example/app/chat/5", UrlPolicy.notificationUrlOrNull(" /app/chat/5"))
        assertEquals("https://portal.example/app", UrlPolicy.notificationUrlOrNull("http://portal.example/app"))
        assertEquals("https://www.portal.example/app/x?y=1", UrlPolicy.notificationUrlOrNull("https://www.portal.example/app/x?y=1"))
        // Other hosts, paths outside /app, protocol-relative or userinfo forms, other schemes and
        // empty input all yield null.
        listOf(
            null, "", "/other", "/application", "//evil.example/app/", "https://evil.example/app/",
            "https://portal.example.evil.example/app/", "https://user@evil.example/app/", "javascript:alert(1)",
            "ftp://portal.example/app/",
        ).forEach { assertNull(it, UrlPolicy.notificationUrlOrNull(it)) }
    }

    @Test
    fun httpIsUpgradedOnlyOnProductHost() {
        assertEquals("https://portal.example/app/x", UrlPolicy.preferHttpsForZaltato("http://portal.example/app/x"))
        // The scheme is matched case-insensitively and the port is kept.
        assertEquals("https://portal.example:8080/", UrlPolicy.preferHttpsForZaltato("HTTP://portal.example:8080/"))
        // Other hosts and non-http schemes pass through unchanged.
        assertEquals("http://example.com/", UrlPolicy.preferHttpsForZaltato("http://example.com/"))
        assertEquals("tel:123", UrlPolicy.preferHttpsForZaltato("tel:123"))
    }
}
