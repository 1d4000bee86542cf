package brarorex.nextgen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.PreferencesManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandIn
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the app as Android would, in Robolectric: the stand-in server (started in-process unless
 * one runs), the application, the startup provider and MainActivity, with the main looper running.
 */
class AppDriver {
    val standIn: StandIn = StandIn.ensureRunning()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val navController: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    val destination: Int? get() = navController.currentDestination?.id

    init {
        androidRetrofit
    }

    fun start(): AppDriver {
        // A fresh start: no session or account left over from an earlier test in this JVM.
        WebSocketManager.instance.disconnect()
        GlobalState.logout()
        GlobalState.loginAccount = null
        // Each test has a new Application, while androidx.startup keeps the first one's
        // initializers: forget them, so ProcessLifecycleOwner follows this application.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The same holds for the preferences singleton: open this application's preferences.
        PreferencesManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        PreferencesManager.init(RuntimeEnvironment.getApplication())
        GlobalState.loadSavedAccounts(PreferencesManager.getInstance().getSavedAccounts())
        Robolectric.setupContentProvider(InitializationProvider::class.java, "alphaax.nextgen.androidx-startup")
        return open()
    }

    /** Starts MainActivity in the running application, as the launcher does. */
    fun open(): AppDriver {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        opened.add(controller)
        run(500)
        return this
    }

    companion object {
        private val opened = ArrayList<ActivityController<MainActivity>>()

        /**
         * On a device Retrofit hands its replies to the main thread. It tells a device by java.vm.name
         * ("Dalvik") once per class loader, so its platform is loaded here under that name.
         */
        private val androidRetrofit: Unit = run {
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            try {
                Class.forName("retrofit2.Platform", true, AppDriver::class.java.classLoader)
            } finally {
                System.setProperty("java.vm.name", vm)
            }
        }

        /** Ends the activities still open, so the next test's process starts in the foreground anew. */
        fun closeAll() {
            for (c in opened) runCatching { if (!c.get().isDestroyed) c.pause().stop().destroy() }
            opened.clear()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    /** Lets the main looper, the network threads and the animations run for [millis]. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            drawFrame()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Runs until [condition] holds or [timeoutMillis] pass; returns the condition. */
    fun runUntil(timeoutMillis: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition() && System.currentTimeMillis() < end) run(50)
        return condition()
    }

    private fun drawFrame() {
        val decor = activity.window.decorView
        if (decor.width > 0 && decor.height > 0) {
            decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        }
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * Every text that the views [id] of the screens opened from now on show (once built), however briefly: a
     * result screen leaves 500 ms after its result, and the looper's clock can pass that between two looks.
     */
    fun textsOf(id: Int): MutableList<String> {
        val texts = CopyOnWriteArrayList<String>()
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                val view = v.findViewById<TextView>(id) ?: return
                if (view.text.isNotEmpty()) texts += view.text.toString()
                view.doAfterTextChanged { texts += it.toString() }
            }
        }, true)
        return texts
    }

    fun type(id: Int, text: String) {
        view<EditText>(id).setText(text)
        run(50)
    }

    fun click(id: Int) {
        view<View>(id).performClick()
        run(200)
    }

    fun logIn(login: Long, password: String) {
        type(R.id.login_input, login.toString())
        type(R.id.password_input, password)
        click(R.id.login_button)
    }

    /** Saves the window as target/screens/<name>.png and returns the file. */
    fun screenshot(name: String): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}")
        return file
    }
}
