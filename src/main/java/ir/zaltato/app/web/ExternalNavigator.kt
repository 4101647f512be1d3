package ir.zaltato.app.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import ir.zaltato.app.R
import ir.zaltato.app.url.UrlPolicy

/**
 * Hands URLs the WebView cannot render over to the rest of the device: the system
 * browser for `http(s)`, and the matching app for `tel:`, mail and message links,
 * `intent:` deep links and custom schemes.
 */
object ExternalNavigator {

    fun open(context: Context, url: String) {
        try {
            context.startActivity(buildIntent(url))
        } catch (e: ActivityNotFoundException) {
            // Nothing is installed for this link. An intent URL can name a fallback.
            val fallback = browserFallback(url)
            // Only a fallback that UrlPolicy classes as EXTERNAL_BROWSER is opened, so the
            // fallback cannot lead to another intent: URI or a custom scheme; anything else ends
            // at the toast.
            if (fallback != null &&
                UrlPolicy.decide(fallback) == UrlPolicy.Destination.EXTERNAL_BROWSER
            ) {
                try {
                    context.startActivity(buildIntent(fallback))
                    return
                } catch (_: Exception) {
                    // fall through
                }
            }
            Toast.makeText(context, R.string.no_app, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.no_app, Toast.LENGTH_SHORT).show()
        }
    }

    private fun buildIntent(url: String): Intent {
        // Text before the first ':'; a string with no colon yields the whole string, matches no
        // case and falls to ACTION_VIEW.
        val scheme = url.substringBefore(':').lowercase()
        val intent = when {
            // intent: URIs are how browsers launch native apps from the web; the raw
            // string carries the component, action and browser_fallback_url extra.
            url.startsWith("intent:", ignoreCase = true) -> parseIntentUri(url)
            scheme == "tel" -> Intent(Intent.ACTION_DIAL, Uri.parse(url))
            scheme == "mailto" -> Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            scheme == "sms" || scheme == "smsto" || scheme == "mms" || scheme == "mmsto" ->
                Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            else -> Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
        }
        // Starting an activity from a non-Activity context requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    private fun parseIntentUri(url: String): Intent {
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Never let a page-supplied intent bind to an explicit component.
        intent.component = null
        intent.selector?.let {
            it.component = null
            intent.selector = it
        }
        // Assigning, rather than adding, drops any launch flags the page wrote into the intent
        // string.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return intent
    }

    private fun browserFallback(url: String): String? {
        if (!url.startsWith("intent:", ignoreCase = true)) return null
        return try {
            // The URI is parsed a second time here; any parse error simply means there is no
            // fallback.
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                .getStringExtra("browser_fallback_url")
        } catch (_: Exception) {
            null
        }
    }
}
