/*
 * Drives the main activity's three method channels as the Dart side would, under Robolectric. Each
 * call is injected through the engine's DartMessenger and its answer is captured in a Reply. send
 * returns at once, for picker calls whose answer comes only after an activity result is delivered.
 * call pumps the main looper until an answer arrives or ten seconds pass. The tests cover the file
 * picker's launches, results, busy state, cancellation and copy, then picture-in-picture support,
 * aspect-ratio clamping and mode events, then region decoding. They also check that a channel
 * answers notImplemented once the activity is destroyed.
 */
package wp

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.provider.OpenableColumns
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class MainActivityChannelsTest {
    /**
     * The controller is kept so tests can pause, stop and destroy the activity. setup() brings it
     * to resumed, by which point its channels exist.
     */
    private val controller = Robolectric.buildActivity(i_2::class.java).setup()
    private val activity = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger

    /** One Dart-side call: what came back, once the main looper has delivered it. */
    private class Reply : MethodChannel.Result {
        @Volatile var answer: Any? = null
        /**
         * done marks any reply, including a null success, which answer alone cannot tell apart
         * from no reply yet.
         */
        @Volatile var done = false

        override fun success(result: Any?) = set(result)

        /**
         * Errors become "error CODE" strings, so assertions compare them like plain answers.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = set("error $errorCode")

        override fun notImplemented() = set("notImplemented")

        private fun set(value: Any?) {
            answer = value
            done = true
        }
    }

    private fun send(channel: String, method: String, args: Any? = null) =
        Reply().also { messenger.fromDart("tech.fenleza.app/$channel", method, args, it) }

    private fun call(channel: String, method: String, args: Any? = null): Reply {
        val reply = send(channel, method, args)
        val deadline = System.currentTimeMillis() + 10_000
        // The sleep leaves time for work on other threads to post its reply. Past the deadline the
        // unfinished reply is returned, and the assertions on it fail.
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply
    }

    /** A document provider with one row for any URI: its last path segment as the name, and a size. */
    class Docs : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("${uri.lastPathSegment}.txt", 5L)) }

        override fun getType(uri: Uri): String? = null

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun filePickerLaunchesPickersReturnsUrisAndCopies() {
        ShadowContentResolver.registerProviderInternal("docs", Docs())
        // send, not call, because this answer only arrives after receiveResult below.
        val media = send("native_file_picker", "pickMedia", mapOf("limit" to 1))
        val mediaIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES, mediaIntent.action)
        // A limit of 1 reaches the picker intent as a maximum of 2.
        assertEquals(2, mediaIntent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        // A second pick while one is pending is refused at once.
        assertEquals("error ALREADY_PICKING", call("native_file_picker", "pickFiles").answer)
        val picked = Uri.parse("content://docs/picked")
        shadowOf(activity).receiveResult(mediaIntent, Activity.RESULT_OK, Intent().setData(picked))
        // Docs reports no type, and mimeType comes back null.
        assertEquals(listOf(mapOf("uri" to "$picked", "name" to "picked.txt", "size" to 5L, "mimeType" to null)), media.answer)

        val files = send("native_file_picker", "pickFiles", mapOf("allowMultiple" to true))
        val filesIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, filesIntent.action)
        assertTrue(filesIntent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val clip = ClipData.newRawUri("", Uri.parse("content://docs/a")).apply { addItem(ClipData.Item(Uri.parse("content://docs/b"))) }
        // Multiple selections come back as ClipData, and each item becomes one entry of the
        // answer.
        shadowOf(activity).receiveResult(filesIntent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(2, (files.answer as List<*>).size)

        val cancelled = send("native_file_picker", "pickFiles")
        // A cancelled pick with no data answers an empty list, not an error.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<Any>(), cancelled.answer)

        val source = Uri.parse("content://docs/source")
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        // The shadow resolver serves these bytes when the URI is opened for reading.
        shadowOf(activity.contentResolver).registerInputStream(source, ByteArrayInputStream(bytes))
        val dest = File.createTempFile("copy", ".bin")
        assertEquals(true, call("native_file_picker", "copyUriToPath", mapOf("uri" to "$source", "destPath" to dest.path)).answer)
        assertArrayEquals(bytes, dest.readBytes())
        // Leaving out destPath gives INVALID_ARG, and an unknown method gives notImplemented.
        assertEquals("error INVALID_ARG", call("native_file_picker", "copyUriToPath", mapOf("uri" to "$source")).answer)
        assertEquals("notImplemented", call("native_file_picker", "share").answer)
    }

    @Test
    fun pictureInPictureAnswersAndReportsModeChanges() {
        // Setting this system feature is what makes "supported" answer true.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        assertEquals(true, call("screen_live_pip", "supported").answer)
        val enabled = call("screen_live_pip", "backgroundEnabled", mapOf("enabled" to true, "aspectRatio" to 1.0))
        assertTrue(enabled.done)
        // backgroundEnabled succeeds with null.
        assertNull(enabled.answer)

        // A tall ratio is clamped to the lowest one the system accepts, and must not fall below it.
        call("screen_live_pip", "backgroundEnabled", mapOf("enabled" to true, "aspectRatio" to 0.2))
        // The clamped ratio is read by taking the private controller and building its params
        // through the private createParamsBuilder.
        val pip = i_2::class.java.getDeclaredField("pipController").apply { isAccessible = true }.get(activity)!!
        val builder = pip.javaClass.getDeclaredMethod("createParamsBuilder").apply { isAccessible = true }.invoke(pip)
        val system = Resources.getSystem()
        val minimum = system.getFloat(system.getIdentifier("config_pictureInPictureMinAspectRatio", "dimen", "android"))
        assertTrue((builder as PictureInPictureParams.Builder).build().aspectRatio!!.toFloat() >= minimum)

        // Earlier messages are cleared so only the events from here on are compared.
        messenger.sent.clear()
        activity.onPictureInPictureModeChanged(true, Configuration())
        // Stopping sends "closed" with no arguments, right after the "changed" event.
        controller.pause().stop()
        assertEquals(listOf("changed" to true, "closed" to null), messenger.sent.map { it.second.method to it.second.arguments })

        controller.destroy()
        // After destroy the channel answers notImplemented.
        assertEquals("notImplemented", call("screen_live_pip", "supported").answer)
    }

    /**
     * Native graphics mode lets Bitmap encode and decode real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun regionDecoderOpensDecodesAndRefuses() {
        val png = File.createTempFile("image", ".png")
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val opened = call("region_decoder", "open", mapOf("path" to png.path)).answer as Map<*, *>
        assertEquals(listOf(40, 30, "image/png"), listOf(opened["width"], opened["height"], opened["mimeType"]))

        val region = mapOf("id" to opened["id"], "left" to 0, "top" to 0, "right" to 20, "bottom" to 10)
        val decoded = call("region_decoder", "decode", region).answer as Map<*, *>
        // A 20 by 10 region at 4 bytes per pixel gives 800 bytes.
        assertEquals(listOf(20, 10, 20 * 10 * 4), listOf(decoded["width"], decoded["height"], (decoded["pixels"] as ByteArray).size))

        val gif = File.createTempFile("image", ".gif").apply { writeBytes("GIF89a".toByteArray() + ByteArray(26)) }
        val refused = call("region_decoder", "open", mapOf("path" to gif.path))
        assertTrue(refused.done)
        // A GIF file opens to a null answer, not an error.
        assertNull(refused.answer)
        // A call with no path fails with region_decoder_failed.
        assertEquals("error region_decoder_failed", call("region_decoder", "open", emptyMap<String, Any>()).answer)

        assertNull(call("region_decoder", "close", mapOf("id" to opened["id"])).answer)
        // Decoding through a closed id answers null.
        assertNull(call("region_decoder", "decode", region).answer)
        controller.destroy()
        assertEquals("notImplemented", call("region_decoder", "open", mapOf("path" to png.path)).answer)
    }
}
