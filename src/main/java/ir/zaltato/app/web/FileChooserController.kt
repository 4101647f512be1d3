/*
 * Answers a WebView file input by showing a system chooser that offers documents and, when
 * allowed, a camera capture. show stores the page's callback and parameters, then either launches
 * the chooser or first asks for CAMERA, whose grant decides whether the camera is offered. The
 * chooser result is turned into URIs and returned through deliver, which clears the stored
 * callback first. Both result launchers are registered at construction, so the controller must
 * exist before the activity starts.
 */
package ir.zaltato.app.web

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import ir.zaltato.app.R
import java.io.File

/**
 * Opens a file picker for a WebView `<input type="file">`.
 *
 * When the page accepts camera input, CAMERA is requested first; if it is refused,
 * the picker opens without the camera option.
 */
class FileChooserController(private val activity: ComponentActivity) {

    private var callback: ValueCallback<Array<Uri>>? = null
    private var pendingParams: WebChromeClient.FileChooserParams? = null
    /**
     * This is the FileProvider URI given to the image-capture intent; it is reset on every launch
     * and delivered when the result comes back with no data.
     */
    private var cameraUri: Uri? = null

    private val chooserLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val parsed = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        when {
            // Picked files take priority: if parseResult returned any URI, those are delivered
            // even when a capture URI was prepared.
            !parsed.isNullOrEmpty() -> deliver(parsed)
            // The camera writes to the FileProvider URI we registered, so a bare
            // RESULT_OK with data == null means the user shot a photo.
            result.resultCode == Activity.RESULT_OK && cameraUri != null ->
                deliver(arrayOf(cameraUri!!))
            else -> deliver(null)
        }
    }

    private val cameraPermission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        launchChooser(includeCamera = granted)
    }

    fun show(
        params: WebChromeClient.FileChooserParams?,
        callback: ValueCallback<Array<Uri>>?,
    ): Boolean {
        // Answer any previous, unanswered callback before taking the new one.
        deliver(null)
        this.callback = callback
        pendingParams = params

        val wantsCamera = wantsCamera(params)
        if (!wantsCamera || hasPermission(Manifest.permission.CAMERA)) {
            launchChooser(includeCamera = wantsCamera)
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
        // Returning true tells the WebView that this controller has taken the callback and will
        // answer it.
        return true
    }

    private fun launchChooser(includeCamera: Boolean) {
        cameraUri = null
        val params = pendingParams

        val gallery = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            val accept = acceptTypes(params)
            type = if (accept.size == 1) accept[0] else "*/*"
            if (accept.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, accept.toTypedArray())
            if (params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }

        val extraIntents = mutableListOf<Intent>()
        if (includeCamera && wantsCamera(params)) {
            captureIntent(params)?.let { extraIntents.add(it) }
        }

        val chooser = Intent.createChooser(gallery, activity.getString(R.string.choose_file))
        if (extraIntents.isNotEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())
        }

        try {
            chooserLauncher.launch(chooser)
        } catch (e: ActivityNotFoundException) {
            deliver(null)
        }
    }

    private fun captureIntent(params: WebChromeClient.FileChooserParams?): Intent? {
        val accept = acceptTypes(params)
        // Video is chosen only when every accept type is video. For example, [video/mp4] gives
        // video, while [video/mp4, image/png] or an empty list gives a photo.
        val wantsVideo = accept.isNotEmpty() &&
            accept.all { it.startsWith("video/") } &&
            accept.none { it.startsWith("image/") || it == "*/*" }

        if (wantsVideo) {
            // The video intent sets no output URI and leaves cameraUri null, so a result without
            // data delivers null.
            return Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        }

        // If no capture URI can be made, the camera entry is left out rather than failing the
        // chooser.
        val uri = createCaptureUri() ?: return null
        cameraUri = uri
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The URI is placed in ClipData so that the read and write grant flags apply to it
            // when the intent is launched.
            clipData = ClipData.newUri(activity.contentResolver, "capture", uri)

            // Grant the output URI to every camera app that can handle the capture.
            val resolvers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.packageManager.queryIntentActivities(
                    this,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.queryIntentActivities(this, PackageManager.MATCH_DEFAULT_ONLY)
            }
            val grant = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            resolvers.forEach { resolver ->
                activity.grantUriPermission(resolver.activityInfo.packageName, uri, grant)
            }
        }
    }

    private fun createCaptureUri(): Uri? {
        return try {
            // Captures go into cache/uploads under the packageName plus .fileprovider authority;
            // any exception while creating the URI yields null.
            val dir = File(activity.cacheDir, "uploads").apply { mkdirs() }
            val file = File(dir, "capture-${System.currentTimeMillis()}.jpg")
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        } catch (e: Exception) {
            null
        }
    }

    private fun wantsCamera(params: WebChromeClient.FileChooserParams?): Boolean {
        if (params?.isCaptureEnabled == true) return true
        val accept = acceptTypes(params)
        if (accept.isEmpty()) return true
        return accept.any { it == "*/*" || it.startsWith("image/") || it.startsWith("video/") }
    }

    private fun acceptTypes(params: WebChromeClient.FileChooserParams?): List<String> {
        val raw = params?.acceptTypes ?: return emptyList()
        // Types are trimmed, blanks are dropped and duplicates removed, so [" image/png", "",
        // "image/png"] becomes [image/png] and counts as a single type.
        return raw.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun deliver(uris: Array<Uri>?) {
        val pending = callback
        // The field is cleared before the callback runs, so a later show or result cannot answer
        // the same callback twice.
        callback = null
        pending?.onReceiveValue(uris)
    }
}
