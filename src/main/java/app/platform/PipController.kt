/*
 * Bridges picture-in-picture between the activity and a Flutter method channel. Dart asks whether
 * PiP is supported and sets auto-enter and the aspect ratio, while the activity reports mode
 * changes through the notify methods, which are forwarded to Dart as changed and closed events.
 */
package app.platform

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import android.util.Rational
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlin.math.ceil

class PipController(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val channel =
        MethodChannel(messenger, "tech.fenleza.app/screen_live_pip").also { ch ->
            ch.setMethodCallHandler { call, result ->
                when (call.method) {
                    "supported" -> result.success(isSupported())
                    "backgroundEnabled" -> {
                        // Anything but true, including a missing value, turns auto-enter off; a
                        // missing aspectRatio keeps the previous one.
                        autoEnterEnabled = call.argument<Boolean>("enabled") == true
                        val aspect = call.argument<Double>("aspectRatio")
                        if (aspect != null) aspectRatio = aspect
                        // On API 31 and later the system enters PiP from these params, and
                        // runCatching swallows framework failures.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isSupported()) {
                            runCatching {
                                activity.setPictureInPictureParams(
                                    createParamsBuilder().setAutoEnterEnabled(autoEnterEnabled).build(),
                                )
                            }
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    private var autoEnterEnabled = false
    private var aspectRatio: Double = 16.0 / 9.0
    /**
     * Set when PiP is entered and cleared on exit, so closed is sent at most once per PiP session.
     */
    private var pipActive = false

    fun clearHandler() = channel.setMethodCallHandler(null)

    fun notifyChanged(isInPipMode: Boolean) {
        if (isInPipMode) pipActive = true
        channel.invokeMethod("changed", isInPipMode)
    }

    fun notifyExited() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.isInPictureInPictureMode) {
            pipActive = false
            channel.invokeMethod("changed", false)
        }
    }

    fun notifyClosed() {
        if (pipActive) {
            pipActive = false
            channel.invokeMethod("closed", null)
        }
    }

    fun enterPictureInPicture() {
        // Manual entry happens only below API 31 with auto-enter on; newer versions rely on the
        // flag set in backgroundEnabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || !autoEnterEnabled) return
        if (!isSupported()) return
        runCatching {
            activity.enterPictureInPictureMode(createParamsBuilder().build())
        }
    }

    private fun createParamsBuilder(): PictureInPictureParams.Builder {
        // Clamped into a fixed range and scaled over 10000, rounded up so the lower bound stays
        // inside it, e.g. 16/9 gives Rational(17778, 10000) and 3.0 becomes 23900/10000.
        val clampedAspect = aspectRatio.coerceIn(0.41841004184100417, 2.39)
        val numerator = ceil(clampedAspect * 10000).toInt()
        return PictureInPictureParams.Builder().setAspectRatio(Rational(numerator, 10000))
    }

    private fun isSupported(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.packageManager
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
}
