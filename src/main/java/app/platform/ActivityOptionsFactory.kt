/*
 * Builds basic activity options, and on Android 13 and later requests the icon splash screen style
 * for the launch.
 */
package app.platform

import android.app.ActivityOptions
import android.os.Build

object ActivityOptionsFactory {
    fun makeBasicOptions(): ActivityOptions =
        ActivityOptions.makeBasic().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setSplashScreenStyle(android.window.SplashScreen.SPLASH_SCREEN_STYLE_ICON)
            }
        }
}
