/*
 * Checks when WakePayloadParser.parse refuses input and how it maps a valid event.
 */
package ir.zaltato.app.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WakePayloadParserTest {

    @Test
    fun refusesWhatIsNoEvent() {
        // Bad JSON, success missing or false, or a type trimming to blank or none yields null.
        listOf(
            "not json", "", """{"type":"message"}""", """{"success":false,"type":"message"}""",
            """{"success":true}""", """{"success":true,"type":" none "}""", """{"success":true,"type":"  "}""",
        ).forEach { assertNull(it, WakePayloadParser.parse(it)) }
    }

    @Test
    fun readsEventWithItsIds() {
        val payload = WakePayloadParser.parse(
            """{"success":true,"type":" message ","title":" Hi ","body":"b","click_url":" ",
               "message_id":42,"alertId":"a1","valid":true,"thread_id":null}""",
        )!!
        // Values are trimmed, blank click_url becomes null, and only non-null id fields survive,
        // numbers stringified.
        assertEquals(
            WakePayload("message", "Hi", "b", null, mapOf("message_id" to "42", "alertId" to "a1")),
            payload,
        )
    }
}
