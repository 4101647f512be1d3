package ir.zaltato.app.push

import android.content.Context

/**
 * Persists the WebView's effective User-Agent so background work that can't
 * touch WebView can present the same UA.
 */
object WebViewUaStore {
    private const val PREFS = "zaltato_webview"
    private const val KEY = "user_agent"

    fun save(context: Context, userAgent: String) {
        // A blank UA never overwrites a saved one, so read keeps the last real value.
        if (userAgent.isBlank()) return
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, userAgent)
            .apply()
    }

    /**
     * Null until a non-blank UA has been saved.
     */
    fun read(context: Context): String? =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
}
