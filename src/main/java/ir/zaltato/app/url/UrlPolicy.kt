package ir.zaltato.app.url

/**
 * UrlPolicy decides where a navigation target should be opened.
 * This is a pure Kotlin module: no Android dependencies.
 */
object UrlPolicy {

    const val START_URL = "https://portal.example/app/login"
    const val HOME_URL = "https://portal.example/app/"

    /**
     * Payment gateway hosts that may be loaded inside the app.
     * This is not a payment SDK; it is only a navigation allow-list.
     */
    val paymentHostSuffixes = listOf(
        "shaparak.ir",
        "zarinpal.com",
        "idpay.ir",
        "payping.ir",
        "sep.ir",
        "bpm.sadadpsp.ir",
        "sadadpsp.ir",
        "pec.ir",
        "ikc.ir",
        "asanpardakht.ir",
        "mellat.ir",
        "irandargah.com",
        "nextpay.org",
        "vandar.io",
        "zibal.ir",
    )

    enum class Destination {
        /** Load inside this WebView. */
        IN_APP,
        /** Forward to the OS default browser. */
        EXTERNAL_BROWSER,
        /** Forward to an external app (tel/mailto/sms/etc.). */
        EXTERNAL_APP,
        /** Do not navigate; block. */
        BLOCKED,
    }

    fun decide(rawUrl: String?): Destination {
        // Null, empty and whitespace-only input all end up BLOCKED.
        val url = rawUrl?.trim().orEmpty()
        if (url.isEmpty()) return Destination.BLOCKED

        val scheme = schemeOf(url) ?: return Destination.BLOCKED

        return when (scheme) {
            "https", "http" -> decideHttp(url)
            "about" -> if (url.startsWith("about:blank", ignoreCase = true)) Destination.IN_APP else Destination.BLOCKED
            "blob" -> Destination.IN_APP
            "javascript", "data", "file", "content" -> Destination.BLOCKED
            else -> Destination.EXTERNAL_APP
        }
    }

    /**
     * Convert a push/notification link into an absolute https URL only when it stays inside /app/.
     *
     * Allowed:
     * - "/app" and "/app/..."
     * - app host URLs whose path is "/app" or starts with "/app/"
     * Blocked:
     * - external hosts, paths outside /app, protocol-relative URLs, scheme other than http/https
     */
    fun notificationUrlOrNull(raw: String?): String? {
        val absolute = toAbsolute(raw) ?: return null
        val parts = splitHttp(absolute) ?: return null

        if (!isZaltatoAppHost(parts.host)) return null
        if (!isAppPath(parts.path)) return null

        return preferHttpsForZaltato(absolute)
    }

    fun isZaltatoAppHost(host: String?): Boolean {
        val h = normalizeHost(host) ?: return false
        return h == "portal.example" || h == "www.portal.example"
    }

    fun isPaymentHost(host: String?): Boolean {
        val h = normalizeHost(host) ?: return false
        return paymentHostSuffixes.any { suffix -> hostMatches(h, suffix) }
    }

    /**
     * If url is an http URL on the app host, upgrade it to https.
     * Leaves other URLs unchanged.
     */
    fun preferHttpsForZaltato(url: String): String {
        // Fast path: only touch explicit http URLs.
        val schemeEnd = url.indexOf("://")
        if (schemeEnd <= 0) return url
        if (!url.startsWith("http://", ignoreCase = true)) return url

        val parts = splitHttp(url) ?: return url
        if (!isZaltatoAppHost(parts.host)) return url

        return "https://" + url.substring(schemeEnd + "://".length)
    }

    // region internals

    private data class HttpParts(
        val host: String,
        val path: String,
    )

    private fun decideHttp(url: String): Destination {
        val parts = splitHttp(url) ?: return Destination.BLOCKED
        val host = parts.host
        val path = parts.path

        // Messenger/links must leave the app.
        if (isMessengerHost(host)) return Destination.EXTERNAL_APP

        if (isZaltatoAppHost(host) && isAppPath(path)) {
            return Destination.IN_APP
        }

        if (isPaymentHost(host)) return Destination.IN_APP

        // Everything else: safe default is external browser.
        return Destination.EXTERNAL_BROWSER
    }

    private fun isMessengerHost(host: String?): Boolean = when {
        hostMatches(host, "wa.me") -> true
        hostMatches(host, "api.whatsapp.com") -> true
        hostMatches(host, "web.whatsapp.com") -> true
        hostMatches(host, "whatsapp.com") -> true
        hostMatches(host, "chat.whatsapp.com") -> true
        hostMatches(host, "t.me") -> true
        hostMatches(host, "telegram.me") -> true
        hostMatches(host, "telegram.dog") -> true
        else -> false
    }

    private fun isAppPath(path: String): Boolean {
        return path == "/app" || path.startsWith("/app/")
    }

    /**
     * The match needs a dot boundary: "pay.zibal.ir" matches "zibal.ir", but "evilzibal.ir" does
     * not.
     */
    private fun hostMatches(host: String?, suffix: String): Boolean {
        if (host == suffix) return true
        return host?.endsWith(".$suffix") == true
    }

    private fun toAbsolute(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null

        // Block protocol-relative URLs (can hop domains).
        if (s.startsWith("//")) return null

        if (s.startsWith("/")) {
            return "https://portal.example$s"
        }
        val scheme = schemeOf(s) ?: return null
        if (scheme != "http" && scheme != "https") return null
        return s
    }

    private fun splitHttp(url: String): HttpParts? {
        val schemeEnd = url.indexOf(':')
        if (schemeEnd <= 0) return null

        val scheme = url.substring(0, schemeEnd).lowercase()
        if (scheme != "http" && scheme != "https") return null

        val rest = url.substring(schemeEnd + 1)
        if (!rest.startsWith("//")) return null

        val afterSlashes = rest.substring(2)
        val authorityEnd = afterSlashes.indexOfFirst { c -> c == '/' || c == '?' || c == '#' }
        val authority = if (authorityEnd >= 0) afterSlashes.substring(0, authorityEnd) else afterSlashes
        if (authority.isEmpty()) return null

        val hostPort = authority.substringAfterLast('@')
        val host = hostPort.substringBefore(':')
        val normalizedHost = normalizeHost(host) ?: return null

        val pathStart = afterSlashes.indexOf('/')
        val path = if (pathStart >= 0) {
            // Trim query/fragment from path.
            val end = afterSlashes.indexOfFirst { c -> c == '?' || c == '#' }
            val rawPath = if (end >= 0) {
                // If '?' comes before '/', we must not treat it like the path.
                if (end in 0 until pathStart) "/" else afterSlashes.substring(pathStart).substringBefore('?').substringBefore('#')
            } else {
                afterSlashes.substring(pathStart)
            }
            rawPath.ifEmpty { "/" }
        } else "/"

        return HttpParts(host = normalizedHost, path = path)
    }

    private fun schemeOf(url: String): String? {
        val idx = url.indexOf(':')
        // With no ':' or a leading ':', there is no scheme, and decide blocks the URL.
        if (idx <= 0) return null
        val s = url.substring(0, idx)
        if (!s.all { it.isLetter() || it.isDigit() || it == '+' || it == '-' || it == '.' }) return null
        return s.lowercase()
    }

    private fun normalizeHost(host: String?): String? {
        // A trailing dot is removed, so "portal.example." compares equal to "portal.example".
        val h = host?.trim().orEmpty().trimEnd('.').lowercase()
        if (h.isEmpty()) return null
        if (h.contains('/')) return null
        return h
    }

    // endregion
}
