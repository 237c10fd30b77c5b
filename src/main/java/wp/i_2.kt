/*
 * The app's main activity: it creates the file picker, picture-in-picture and region decoder
 * channels on its Flutter engine's messenger, forwards its lifecycle to the PipController and
 * cleans the channels up when the engine goes.
 */
package wp

import android.content.res.Configuration
import app.platform.NativeFilePicker
import app.platform.PipController
import app.regiondecoder.RegionDecoderChannel
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

class i_2 : FlutterFragmentActivity() {
    private var filePicker: NativeFilePicker? = null
    private var pipController: PipController? = null
    private var regionDecoder: RegionDecoderChannel? = null

    /**
     * The three channel helpers are created after super, all on the same binary messenger. From
     * then on, Dart calls on their channels reach them.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        filePicker = NativeFilePicker(this, messenger)
        pipController = PipController(this, messenger)
        regionDecoder = RegionDecoderChannel(messenger)
    }

    /**
     * Helpers are released and the fields set to null before super. The null-safe calls in the
     * lifecycle methods below then do nothing once the engine is gone.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        filePicker?.dispose()
        pipController?.clearHandler()
        regionDecoder?.release()
        filePicker = null
        pipController = null
        regionDecoder = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pipController?.notifyChanged(isInPictureInPictureMode)
    }

    /**
     * Leaving the app, for example with Home, asks the controller to enter picture-in-picture.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        pipController?.enterPictureInPicture()
    }

    /**
     * Resuming tells the controller the window has left picture-in-picture.
     */
    override fun onResume() {
        super.onResume()
        pipController?.notifyExited()
    }

    /**
     * Stopping sends the controller's "closed" event, which the channel test sees right after
     * "changed".
     */
    override fun onStop() {
        super.onStop()
        pipController?.notifyClosed()
    }
}
