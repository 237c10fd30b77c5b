/*
 * Checks under Robolectric that ActivityOptionsFactory.makeBasicOptions gives options whose splash
 * screen style is the icon style.
 */
package app.platform

import android.window.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityOptionsFactoryTest {
    @Test
    fun basicOptionsAskForTheIconSplashScreen() {
        assertEquals(SplashScreen.SPLASH_SCREEN_STYLE_ICON, ActivityOptionsFactory.makeBasicOptions().splashScreenStyle)
    }
}
