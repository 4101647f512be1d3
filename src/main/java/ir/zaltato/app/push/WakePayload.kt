package ir.zaltato.app.push

/**
 * A parsed wake event: its type, display text, optional click URL and id fields.
 */
data class WakePayload(
    val type: String,
    val title: String,
    val body: String,
    val clickUrl: String?,
    val ids: Map<String, String>,
)
