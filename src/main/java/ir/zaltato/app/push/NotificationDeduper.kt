package ir.zaltato.app.push

import java.security.MessageDigest

/**
 * Dedupes [WakePayload]s by fingerprint so the same event isn't notified
 * twice. Backed by a [SeenStore] that keeps at most [capacity] fingerprints.
 */
class NotificationDeduper(
    private val store: SeenStore,
    private val capacity: Int = DEFAULT_CAPACITY,
) {
    init {
        require(capacity > 0)
    }

    /** True if unseen (now remembered); false if already seen (suppress notify). */
    fun markIfNew(type: String, ids: Map<String, String>, body: String): Boolean {
        val fp = fingerprint(type, ids, body)
        val current = store.snapshot()
        if (fp in current) return false
        // Appending and then keeping the last capacity entries evicts the oldest. With capacity
        // 200 and 200 stored, adding one drops the first.
        val updated = (current + fp).takeLast(capacity)
        store.replace(updated)
        return true
    }

    companion object {
        const val DEFAULT_CAPACITY = 200

        /** Stable fingerprint: type + sorted ids + body, SHA-256 hex. */
        fun fingerprint(type: String, ids: Map<String, String>, body: String): String {
            // Sorting by key makes the fingerprint independent of map order, so {a=1,b=2} and
            // {b=2,a=1} match.
            val idPart = ids.entries.sortedBy { it.key }
                .joinToString(",") { "${it.key}=${it.value}" }
            val raw = "$type|$idPart|$body"
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(raw.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
