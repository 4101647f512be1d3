/*
 * Checks NotificationDeduper against an in-memory SeenStore whose entries the tests read directly.
 * markIfNew returns true for an unseen notification and false for a repeat.
 */
package ir.zaltato.app.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationDeduperTest {

    /**
     * The store swaps whole lists only, so entries is always exactly what the deduper last wrote.
     */
    private val store = object : SeenStore {
        var entries = emptyList<String>()
        override fun snapshot() = entries
        override fun replace(entries: List<String>) { this.entries = entries }
    }

    @Test
    fun repeatsAreSuppressedWhateverTheIdOrder() {
        val deduper = NotificationDeduper(store)
        // Reordered ids count as the same notification, while changed text makes a new one. Each
        // stored entry is 64 characters.
        assertTrue(deduper.markIfNew("message", mapOf("a" to "1", "b" to "2"), "hi"))
        assertFalse(deduper.markIfNew("message", mapOf("b" to "2", "a" to "1"), "hi"))
        assertTrue(deduper.markIfNew("message", mapOf("a" to "1", "b" to "2"), "hi again"))
        assertEquals(64, store.entries.first().length)
    }

    @Test
    fun oldestIsEvictedAtCapacity() {
        // With capacity 2, marking id 3 evicts id 1. Id 3 is then still a repeat, and id 1 is new
        // again.
        val deduper = NotificationDeduper(store, capacity = 2)
        listOf("1", "2", "3").forEach { deduper.markIfNew("message", mapOf("id" to it), "") }
        assertEquals(2, store.entries.size)
        assertFalse(deduper.markIfNew("message", mapOf("id" to "3"), ""))
        assertTrue(deduper.markIfNew("message", mapOf("id" to "1"), ""))
    }
}
