package brarorex.nextgen

import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.DrawerMenuAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import java.time.Duration

/** The app's start, login, tabs and drawer, run from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Runs after every test, including failed ones, so no activity from this test is still resumed
     * when the next one starts.
     */
    @After
    fun close() = AppDriver.closeAll()

    /**
     * Gives a logged-in, connected app on the quotes screen for tests that are about what comes
     * after login.
     */
    private fun loggedIn(): AppDriver {
        val app = AppDriver().start()
        // The login uses the server chosen in the spinner, so it waits until the server list has
        // arrived.
        assertTrue(app.runUntil { app.view<Spinner>(R.id.server_spinner).count > 0 })
        val account = app.standIn.account(100001)
        app.logIn(account.login, account.masterPassword)
        // Reaching the quotes screen is not enough: it also waits for GlobalState.connected, so
        // later steps see a live session.
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && GlobalState.connected })
        return app
    }

    @Test
    fun startShowsLoginWithPortalBrokersAndServers() {
        val app = AppDriver().start()
        assertEquals("loginFragment", app.activity.resources.getResourceEntryName(app.destination!!))
        assertTrue(app.runUntil { app.view<Spinner>(R.id.server_spinner).count == 2 })
        assertTrue(app.view<TextView>(R.id.login_broker_title).text.startsWith("Alphaax"))
        assertTrue(GlobalState.ui.brokers.all { it.name!!.contains("Alphaax") })
    }

    @Test
    fun loginRefusesEmptyAndWrongPasswordsThenLandsOnMovingQuotes() {
        val app = AppDriver().start()
        assertTrue(app.runUntil { app.view<Spinner>(R.id.server_spinner).count > 0 })
        app.logIn(100001, "")
        // This is read straight after logIn with no wait, so the app refuses an empty password
        // before anything goes to the network.
        assertEquals(app.activity.getString(R.string.please_enter_password), ShadowToast.getTextOfLatestToast())
        app.logIn(100001, "wrong")
        // A wrong password goes to the server, so the refusal arrives later and is polled for.
        assertTrue(app.runUntil { ShadowToast.getTextOfLatestToast().startsWith("Login failed") })
        assertEquals(R.id.loginFragment, app.destination)

        app.logIn(100001, app.standIn.account(100001).masterPassword)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && GlobalState.connected })
        val list = app.view<RecyclerView>(R.id.recycler_view_quotes)
        // At least two rows means the symbol and quote data came in after login, not only the
        // screen.
        assertTrue(app.runUntil { list.adapter!!.itemCount >= 2 })
        val bid = GlobalState.getQuoteForSymbol("EURUSD")!!.bid
        // A changed bid shows that quote ticks keep arriving and reach GlobalState.
        assertTrue(app.runUntil { GlobalState.getQuoteForSymbol("EURUSD")!!.bid != bid })
    }

    @Test
    fun loginToAServerThatCantBeReachedEndsAndCanBeTriedAgain() {
        val app = AppDriver().start()
        assertTrue(app.runUntil { app.view<Spinner>(R.id.server_spinner).count > 0 })
        val account = app.standIn.account(100001)
        app.standIn.tradeServerDown = true
        try {
            app.logIn(account.login, account.masterPassword)
            // showedToast matches any toast shown so far, not only the latest one, so a later
            // toast cannot hide it.
            assertTrue(app.runUntil { ShadowToast.showedToast("Login failed: Communication error") })
        } finally {
            app.standIn.tradeServerDown = false
        }
        val button = app.view<Button>(R.id.login_button)
        // The button must come back enabled with its usual label; the retry below taps it again
        // with the login and password still typed in.
        assertTrue(app.runUntil { button.isEnabled && button.text == app.activity.getString(R.string.login_button) })
        app.click(R.id.login_button)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && GlobalState.connected })
    }

    @Test
    fun suspendedServerIsNotLoggedIn() {
        val app = AppDriver().start()
        val servers = app.view<Spinner>(R.id.server_spinner)
        assertTrue(app.runUntil { servers.count > 0 })
        // Suspends the server that is selected, so the login below goes to it.
        app.standIn.suspendedServers = setOf(servers.selectedItem.toString())
        try {
            app.logIn(100001, app.standIn.account(100001).masterPassword)
            assertTrue(app.runUntil { ShadowToast.showedToast("Login failed: Broker Server not found") })
            // Waits on after the refusal to show that no late navigation or connection follows it.
            app.run(1000)
            assertEquals(R.id.loginFragment, app.destination)
            assertEquals(false, GlobalState.connected)
        } finally {
            app.standIn.suspendedServers = emptySet()
        }
    }

    @Test
    fun restartWithSavedStateOpensHome() {
        val before = loggedIn()
        // Ends the activity as the system would, through pause, stop and destroy.
        before.controller.pause().stop().destroy()
        // the process goes to the background: the socket closes and the state is saved
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(false, GlobalState.connected)
        // Wipes the in-memory session and rebuilds it from what was saved, as a new process would.
        GlobalState.currentAccount = null
        GlobalState.clearSessionData()
        GlobalState.restorePersistedState()

        // Uses open() and not start(), so the saved preferences and state are not reset before
        // MainActivity reads them.
        val app = AppDriver().open()
        // Checked at once, with no wait: the restored state sends the app straight to quotes
        // without passing through login.
        assertEquals(R.id.quotesFragment, app.destination)
        assertTrue(app.runUntil { GlobalState.connected })
    }

    @Test
    fun bottomTabsAndDrawerOpenTheirScreens() {
        val app = loggedIn()
        val tabs = app.view<BottomNavigationView>(R.id.bottom_nav)
        // Ends on the quotes tab, so each tab, the first included, is a real change of
        // destination.
        for (tab in listOf(R.id.chartFragment, R.id.tradeFragment, R.id.historyFragment, R.id.quotesFragment)) {
            tabs.selectedItemId = tab
            assertTrue(app.runUntil { app.destination == tab })
        }
        val drawer = app.view<DrawerLayout>(R.id.drawer_layout)
        // Opens the drawer without animation, so the short run below is enough.
        drawer.openDrawer(GravityCompat.START, false)
        app.run(100)
        val menu = app.view<ListView>(R.id.nav_view)
        // Looks up the About entry by its menu id, not by position, so adding or reordering drawer
        // items does not break the test.
        val about = (0 until menu.adapter.count).first {
            (menu.adapter.getItem(it) as DrawerMenuAdapter.DrawerMenuItem).id == R.id.menu_about
        }
        menu.performItemClick(null, about, about.toLong())
        assertTrue(app.runUntil { app.destination == R.id.aboutFragment })
    }
}
