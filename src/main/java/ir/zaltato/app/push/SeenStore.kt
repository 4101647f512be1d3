package ir.zaltato.app.push

/** Seen-id store abstraction used by [NotificationDeduper]. */
interface SeenStore {
    /** The stored entries. */
    fun snapshot(): List<String>
    /**
     * The given list becomes what later [snapshot] calls return.
     */
    fun replace(entries: List<String>)
}
