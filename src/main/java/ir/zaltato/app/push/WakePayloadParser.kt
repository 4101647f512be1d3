/*
 * Turns a poll response body into a WakePayload, or null when the JSON is unparsable, success is
 * missing or false, or type is empty or "none".
 */
package ir.zaltato.app.push

import org.json.JSONObject

/**
 * Parses the in-app poll endpoint body into a [WakePayload].
 */
object WakePayloadParser {

    fun parse(raw: String): WakePayload? {
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            return null
        }
        if (!json.optBoolean("success", false)) return null

        val type = json.optString("type", "").trim()
        if (type.isEmpty() || type == "none") return null

        val ids = buildMap {
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (!WakeIds.isIdField(key)) continue
                // Null id values are skipped; others are stored as strings, so {"id": 7} becomes
                // "7".
                if (json.isNull(key)) continue
                val value = json.opt(key)
                put(key, value?.toString().orEmpty())
            }
        }

        // Title and body are trimmed, and a blank click_url becomes null.
        return WakePayload(
            type = type,
            title = json.optString("title", "").trim(),
            body = json.optString("body", "").trim(),
            clickUrl = json.optString("click_url", "").trim().ifEmpty { null },
            ids = ids,
        )
    }
}
