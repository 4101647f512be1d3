/*
 * Forces the process default locale to fa-IR and returns a context whose configuration carries
 * that locale and its right-to-left layout direction.
 */
package ir.zaltato.app

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/** Hard-pins the process to Persian (fa-IR, RTL). */
object LocaleHelper {
    fun wrap(base: Context): Context {
        val locale = Locale.forLanguageTag("fa-IR")
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
