/*
 * The app's start under Robolectric, the host here: launches the main activity and prints what its
 * channels answer to calls sent in from the Dart side. Run by the README's start command.
 */
package wp

import android.os.Looper
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(i_2::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger
        val calls = listOf(
            "tech.fenleza.app/screen_live_pip" to "supported",
            "tech.fenleza.app/native_file_picker" to "pickFiles",
            "tech.fenleza.app/region_decoder" to "close",
        )
        for ((channel, method) in calls) {
            messenger.fromDart(channel, method, null, printer("$channel $method"))
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("pickFiles launched: ${shadowOf(activity).nextStartedActivityForResult?.intent}")
    }

    private fun printer(label: String) = object : MethodChannel.Result {
        override fun success(result: Any?) = println("$label -> $result")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("$label -> error $errorCode: $errorMessage")

        override fun notImplemented() = println("$label -> not implemented")
    }
}
