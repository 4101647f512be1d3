/*
 * Checks which key names WakeIds.isIdField counts as identifier fields.
 */
package ir.zaltato.app.push

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WakeIdsTest {

    @Test
    fun idFieldsAreTold() {
        listOf("id", "Id", "IDS", "message_id", "CARD_ID", "alertId").forEach { assertTrue(it, WakeIds.isIdField(it)) }
        // Lowercase alertid fails while alertId passes, so a boundary is required.
        listOf("valid", "paid", "identity", "alertid", "title").forEach { assertFalse(it, WakeIds.isIdField(it)) }
    }
}
