package brarorex.nextgen

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app's start command (not part of the test run): runs the app in Robolectric against the
 * stand-in server and saves a screenshot of each screen it shows under target/screens/.
 *
 *     mvn -q test -Dtest=AppLauncher [-Dlogin=100001 -Dpassword=Master1] [-Dseconds=5]
 *
 * With a login and password it types them on the login screen and taps Log in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun run() {
        val seconds = System.getProperty("seconds", "5").toLong()
        // The host's part of playing the app's sounds: Robolectric's media player asks for each sound's length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val app = AppDriver().start()
        app.run(seconds * 500)
        app.screenshot("1-start")
        val login = System.getProperty("login")
        if (login != null) {
            app.logIn(login.toLong(), System.getProperty("password", ""))
            app.run(seconds * 1000)
            app.screenshot("2-after-login")
        }
        println("destination: ${app.destination?.let { app.activity.resources.getResourceEntryName(it) }}")
    }
}
