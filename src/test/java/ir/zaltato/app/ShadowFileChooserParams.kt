package ir.zaltato.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test stand-in for the WebView engine's part of [WebChromeClient.FileChooserParams.parseResult],
 * which Robolectric has no engine for: the picked files of an accepted picker result.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
