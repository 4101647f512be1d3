/*
 * Persists dedupe fingerprints as one newline-joined string in private SharedPreferences; both
 * methods lock on the instance.
 */
package ir.zaltato.app.push

import android.content.Context
import android.content.SharedPreferences

/** Plain SharedPreferences-backed [SeenStore] for dedupe fingerprints. */
class PrefsSeenStore(context: Context) : SeenStore {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun snapshot(): List<String> = synchronized(this) {
        val raw = prefs.getString(KEY, null)
        // A missing or empty value yields an empty list, and blank segments are dropped.
        if (raw.isNullOrEmpty()) emptyList()
        else raw.split('\n').filter { it.isNotEmpty() }
    }

    override fun replace(entries: List<String>) = synchronized(this) {
        // apply persists in the background, but later reads through the same preferences already
        // see the new value.
        prefs.edit().putString(KEY, entries.joinToString("\n")).apply()
    }

    private companion object {
        const val PREFS = "zaltato_push_seen"
        const val KEY = "fingerprints"
    }
}
