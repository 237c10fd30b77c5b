/*
 * Serves a Flutter method channel that lets Dart open the system media picker or document picker
 * and copy a picked content URI into a local file path. Pick calls store their reply in
 * pendingResult and launch an intent through a launcher registered at construction. When the
 * picker finishes, onActivityResult hands the outcome to handlePickResult, which turns each URI
 * into a map of uri, name, size and MIME type. Only one pick may be in flight. Copy calls skip
 * that state, run on their own thread and reply on the UI thread, and dispose detaches the channel
 * handler and the launcher.
 */
package app.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.FileOutputStream
import wp.i_2

/**
 * Method channel handler that opens the system document and media pickers
 * and copies picked content URIs to local files.
 */
class NativeFilePicker(
    private val activity: i_2,
    binaryMessenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL = "tech.fenleza.app/native_file_picker"
    }
    private val channel = MethodChannel(binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }

    /**
     * Holds the Dart reply for the pick in flight; non-null means a picker is open, and
     * handlePickResult clears it before replying so each call is answered once.
     */
    private var pendingResult: MethodChannel.Result? = null

    /**
     * Registered when the object is built; its callback routes the outcome of both launch methods
     * to onActivityResult.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result -> onActivityResult(result) }

    /**
     * Detaches the channel handler and the launcher so no later calls or picker results reach this
     * object.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
        launcher.unregister()
        pendingResult = null
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "pickMedia" -> {
                // A missing limit defaults to 10 items; a missing allowMultiple below means single
                // selection.
                val limit = call.argument<Int>("limit") ?: 10
                launchMediaPicker(limit, result)
            }
            "pickFiles" -> {
                val allowMultiple = call.argument<Boolean>("allowMultiple") ?: false
                launchFilePicker(allowMultiple, result)
            }
            "copyUriToPath" -> {
                val uriString = call.argument<String>("uri")
                val destPath = call.argument<String>("destPath")
                // Both arguments must be non-empty; a failed check replies with INVALID_ARG and
                // starts no copy thread.
                if (uriString.isNullOrEmpty()) {
                    result.error("INVALID_ARG", "uri is required", null)
                } else if (destPath.isNullOrEmpty()) {
                    result.error("INVALID_ARG", "destPath is required", null)
                } else {
                    copyUriInBackground(uriString, destPath, result)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun copyUriInBackground(
        uriString: String,
        destPath: String,
        result: MethodChannel.Result,
    ) {
        // Each copy gets its own thread and never touches pendingResult, so copies may overlap
        // with each other and with an open picker.
        Thread {
            copyUri(uriString, destPath, result)
        }.start()
    }

    private fun launchMediaPicker(
        limit: Int,
        result: MethodChannel.Result,
    ) {
        if (pendingResult != null) {
            result.error("ALREADY_PICKING", "A file pick operation is already in progress", null)
            return
        }

        // The multi-select media contract needs a limit of at least 2
        val maxItems = limit.coerceAtLeast(2)
        val mediaRequest = PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
            .build()
        val intent = ActivityResultContracts.PickMultipleVisualMedia(maxItems).createIntent(activity, mediaRequest).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        try {
            // Set before launching so the callback can find it; if the launch throws it is cleared
            // again, letting the next pick proceed.
            pendingResult = result
            launcher.launch(intent)
        } catch (e: Exception) {
            Log.e("NativeFilePicker", "Failed to launch media picker", e)
            pendingResult = null
            result.error("PICK_ERROR", e.message, null)
        }
    }

    private fun launchFilePicker(
        allowMultiple: Boolean,
        result: MethodChannel.Result,
    ) {
        if (pendingResult != null) {
            result.error("ALREADY_PICKING", "A file pick operation is already in progress", null)
            return
        }

        // Opens the document picker for any openable file type; EXTRA_ALLOW_MULTIPLE decides
        // whether several items may come back.
        val intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

        try {
            pendingResult = result
            launcher.launch(intent)
        } catch (e: Exception) {
            Log.e("NativeFilePicker", "Failed to launch picker", e)
            pendingResult = null
            result.error("PICK_ERROR", e.message, null)
        }
    }

    private fun onActivityResult(activityResult: ActivityResult) {
        handlePickResult(activityResult.resultCode, activityResult.data)
    }

    @Suppress("ReturnCount", "NestedBlockDepth")
    private fun handlePickResult(
        resultCode: Int,
        intent: Intent?,
    ) {
        // A result with no waiting call is ignored, and clearing the slot before replying frees it
        // for the next pick.
        val result = pendingResult ?: return
        pendingResult = null

        // A cancelled pick or missing data is answered with an empty list, not an error.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            result.success(emptyList<Map<String, Any?>>())
            return
        }

        // A single pick arrives in data and a multi-pick in clipData; both are read so either
        // shape works.
        val uris = mutableListOf<Uri>()

        // Handle single file selection
        intent.data?.let { uris.add(it) }

        // Handle multiple file selection
        intent.clipData?.let { clipData ->
            for (i in 0 until clipData.itemCount) {
                clipData.getItemAt(i)?.uri?.let { uris.add(it) }
            }
        }

        // distinct drops a URI reported in both data and clipData, so picking one file yields one
        // entry; a URI whose metadata query throws is logged and left out rather than failing the
        // whole reply.
        val files =
            uris
                .distinct()
                .mapNotNull { uri ->
                    try {
                        queryMetadata(uri)
                    } catch (e: Exception) {
                        Log.w("NativeFilePicker", "Failed to resolve metadata for $uri", e)
                        null
                    }
                }

        result.success(files)
    }

    private fun queryMetadata(uri: Uri): Map<String, Any?> {
        val contentResolver = activity.contentResolver
        var displayName: String? = null
        // Stays -1 when the provider returns no row or no SIZE column.
        var size: Long = -1

        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1) {
                    displayName = cursor.getString(nameIndex)
                }

                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (sizeIndex != -1) {
                    size = cursor.getLong(sizeIndex)
                }
            }
        }

        val mimeType = contentResolver.getType(uri)
        // Without a display name the name is file_ plus the current milliseconds, and a known MIME
        // type adds an extension, e.g. image/png gives file_<millis>.png.
        var resolvedName = displayName ?: "file_${System.currentTimeMillis()}"

        if (displayName == null && mimeType != null) {
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            if (extension != null) {
                resolvedName = "$resolvedName.$extension"
            }
        }

        return mapOf(
            "uri" to uri.toString(),
            "name" to resolvedName,
            "size" to size,
            "mimeType" to mimeType,
        )
    }

    private fun copyUri(
        uriString: String,
        destPath: String,
        result: MethodChannel.Result,
    ) {
        try {
            val uri = Uri.parse(uriString)
            // Copies in 64 KiB chunks; FileOutputStream creates or truncates destPath, and a null
            // input stream becomes an exception so it reaches the COPY_ERROR branch.
            activity.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destPath).use { output ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    while (input.read(buf).also { n = it } != -1) {
                        output.write(buf, 0, n)
                    }
                }
            } ?: throw IllegalStateException("Cannot open input stream for $uriString")
            // Replies are posted to the UI thread because this runs on the copy thread and Flutter
            // results must be sent from the platform thread.
            activity.runOnUiThread {
                result.success(true)
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                result.error("COPY_ERROR", e.message, null)
            }
        }
    }
}
