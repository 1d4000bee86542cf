/*
 * Robolectric tests that drive MainActivity through AppDriver against the server run by
 * StandIn.ensureRunning(). They cover login and broker search, demo-account creation, saved
 * accounts, profile, password change, the about and broker info screens, the journal, one-click
 * trading, the language switch, the update prompt and restoring state after a restart. Before each
 * test, reset clears brokers, locks one-click trading, points the ng_center and update_url system
 * properties at this sandbox's StandIn and drops BrokerApiClient's cached instance. After each
 * test, close shuts every driver and puts the captured properties back. Helpers wait with
 * runUntil, find drawer entries by menu id, and check logos by reference against
 * GlobalState.savedLogos. Toasts, dialogs and popups are read through Robolectric shadows.
 */
package brarorex.nextgen

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.DrawerMenuAdapter
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import standin.StandIn
import java.io.File
import java.time.Duration

/** Login, broker search, demo accounts, saved accounts and the drawer's screens (issue 5), from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountDrawerJobsTest {

    /**
     * Captured when the test instance is built, which is before reset overwrites the properties.
     * close restores only the names that had a value here.
     */
    private val properties = listOf("ng_center", "update_url").associateWith { System.getProperty(it) }

    @Before
    fun reset() {
        // Removes brokers left by an earlier test. For example, the one-broker test installs its
        // own list before the app starts.
        GlobalState.setBrokers(emptyList())
        // Every test starts locked. The drawer test expects the "(locked)" title at its start.
        GlobalState.setOneClickTradeLocked(true)
        // Test classes in another Robolectric sandbox run their own stand-in and point the JVM-wide
        // properties at it: the app talks to this sandbox's stand-in, with no brokers cached from the other.
        val standIn = StandIn.ensureRunning()
        System.setProperty("ng_center", standIn.ngCenter)
        System.setProperty("update_url", standIn.updateUrl)
        // Reflection clears the static "instance" field of BrokerApiClient, so a client set up
        // while the properties held other values is not carried into this test.
        BrokerApiClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun close() {
        AppDriver.closeAll()
        GlobalState.setBrokers(emptyList())
        // Clears any served app version so only the update test, which sets it, gets an update
        // prompt.
        StandIn.ensureRunning().androidVersion = null
        properties.forEach { (name, value) -> if (value != null) System.setProperty(name, value) }
    }

    // ---------------------------------------------------------------- helpers

    private fun started(): AppDriver {
        val app = AppDriver().start()
        // A filled server spinner shows that the broker list has loaded. runUntil returns whether
        // its condition came true, and that result is asserted.
        assertTrue(app.runUntil { (app.activity.findViewById<Spinner>(R.id.server_spinner)?.count ?: 0) > 0 })
        return app
    }

    private fun loggedIn(login: Long, password: String? = null, app: AppDriver = started()): AppDriver {
        // Without an explicit password, the account's master password from StandIn is used.
        app.logIn(login, password ?: app.standIn.account(login).masterPassword)
        // Waits for both the quotes screen and a live connection, then checks that the logged-in
        // account is the requested one.
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && GlobalState.connected })
        assertEquals(login, GlobalState.currentAccount?.login)
        return app
    }

    /**
     * A missing view or null text gives "", so an assertion fails on the value rather than with an
     * exception.
     */
    private fun text(app: AppDriver, id: Int): String = app.activity.findViewById<TextView>(id)?.text?.toString().orEmpty()

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The image view shows the broker's logo as fetched from the portal (not the placeholder). */
    private fun showsLogo(view: ImageView?, brokerId: String) =
        view != null && (view.drawable as? BitmapDrawable)?.bitmap.let { it != null && it === GlobalState.savedLogos[brokerId] }

    /**
     * As in a new process (MainActivity clears the logos on create), the next screen finds no logo
     * cached and fetches it: its logo arrives from the fetching thread.
     */
    private fun logoNotCachedWhenTheNextScreenOpens(app: AppDriver) {
        // Registered non-recursively on the nav host's child manager, so it fires for the next
        // destination fragment. It clears the logo cache and then unregisters itself, so it acts
        // only once.
        val host = app.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        host.childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                GlobalState.savedLogos.clear()
                fm.unregisterFragmentLifecycleCallbacks(this)
            }
        }, false)
    }

    /** Opens the drawer and taps the item [menuId]. */
    private fun drawerItem(app: AppDriver, menuId: Int) {
        // Opening without animation and running 100 ms gives the ListView time to lay out its
        // adapter before it is searched.
        app.view<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        app.run(100)
        val menu = app.view<ListView>(R.id.nav_view)
        // The entry is found by id, so the order and position of entries don't matter. first
        // throws if the menu lacks the id.
        val position = (0 until menu.adapter.count).first { item(menu, it).id == menuId }
        // A null row view is passed. The click goes to the list's item-click listener by position
        // and id.
        menu.performItemClick(null, position, position.toLong())
        app.run(300)
    }

    private fun item(menu: ListView, position: Int) = menu.adapter.getItem(position) as DrawerMenuAdapter.DrawerMenuItem

    private fun drawerTitle(app: AppDriver, menuId: Int): String {
        val menu = app.view<ListView>(R.id.nav_view)
        // Reads the title from the adapter item rather than a drawn row, so it works with the
        // drawer closed.
        return (0 until menu.adapter.count).map { item(menu, it) }.first { it.id == menuId }.title
    }

    private fun open(app: AppDriver, menuId: Int, destination: Int) {
        drawerItem(app, menuId)
        // After the destination is reached, it runs 300 ms more so the screen can bind its data
        // before assertions.
        assertTrue(app.runUntil { app.destination == destination })
        app.run(300)
    }

    /** The rows a RecyclerView shows, laid out. */
    private fun rows(app: AppDriver, list: RecyclerView): List<View> {
        app.run(100)
        // Requires every adapter position to have a laid-out holder. A list longer than the screen
        // would make the !! throw.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The saved-account row of [login]. */
    private fun row(app: AppDriver, list: RecyclerView, login: Long) =
        rows(app, list).first { rowText(it, R.id.login_subtitle).startsWith("AC $login ") }

    private fun rowText(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private fun profileRow(app: AppDriver, rowId: Int) =
        app.view<View>(rowId).findViewById<TextView>(R.id.profile_row_value).text.toString()

    /**
     * Returns null when the latest dialog is not an AlertDialog, or when there is none.
     */
    private fun latestAlert(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /** Saves a dialog's window as target/screens/<name>.png (AppDriver.screenshot draws the activity only). */
    private fun screenshot(dialog: AlertDialog, name: String) {
        // The window must already be laid out. A zero width or height makes createBitmap throw.
        val decor = dialog.window!!.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory. mkdirs creates target/screens when it is
        // missing.
        File("target/screens/$name.png").apply { parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Types the demo account form, for Ada Lovelace. */
    private fun fillDemoForm(app: AppDriver, email: String, phone: String, leverage: String, deposit: String) {
        // Each call replaces the field's text, so a test can call this and then correct single
        // fields with app.type.
        app.type(R.id.open_demo_email, email)
        app.type(R.id.open_demo_first_name, "Ada")
        app.type(R.id.open_demo_last_name, "Lovelace")
        app.type(R.id.open_demo_phone, phone)
        app.type(R.id.open_demo_leverage, leverage)
        app.type(R.id.open_demo_deposit, deposit)
    }

    private fun <T : View> find(root: View, type: Class<T>): T? {
        // A depth-first search that returns the first match, starting with root itself.
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    // ---------------------------------------------------------------- one test per job

    @Test
    fun loginShowsPortalBrokersWithLogoAndBrokerSearchPickComesBackSelected() {
        val app = AppDriver().start()
        // Exactly two servers means the portal's brokers arrived. The first broker and its live
        // server are preselected.
        assertTrue(app.runUntil { (app.activity.findViewById<Spinner>(R.id.server_spinner)?.count ?: 0) == 2 })
        assertEquals("Alphaax Markets", text(app, R.id.login_broker_title))
        assertEquals("AlphaaxMarkets-Live", app.view<Spinner>(R.id.server_spinner).selectedItem)
        // Broker "11" is the preselected broker, and its logo must be the fetched bitmap.
        assertTrue(app.runUntil { showsLogo(app.view(R.id.login_logo), "11") })

        app.click(R.id.broker_overlay)
        assertTrue(app.runUntil { app.destination == R.id.brokerSearchFragment })
        val list = app.view<RecyclerView>(R.id.broker_search_list)
        assertTrue(app.runUntil { list.adapter!!.itemCount == 2 })
        // Each row is paired with the broker id expected at that position, so the row order is
        // checked as well as the logos.
        assertTrue(app.runUntil { rows(app, list).zip(listOf("11", "12")).all { (row, id) -> showsLogo(row.findViewById(R.id.broker_row_logo), id) } })
        assertEquals(listOf("Alphaax Markets", "Alphaax Prime"), rows(app, list).map { rowText(it, R.id.broker_row_name) })
        app.screenshot("broker_search")
        // Typing replaces the query. A term with no match empties the list, and "PRIME" in
        // capitals still matches, so the filter ignores case.
        app.type(R.id.broker_search_input, "northwind")
        assertEquals(0, list.adapter!!.itemCount)
        app.type(R.id.broker_search_input, "PRIME")
        assertEquals(listOf("Alphaax Prime"), rows(app, list).map { rowText(it, R.id.broker_row_name) })

        // Picking the filtered row returns to login with that broker, and the spinner is rebuilt
        // with only that broker's server.
        rows(app, list)[0].performClick()
        assertTrue(app.runUntil { app.destination == R.id.loginFragment })
        assertTrue(app.runUntil { text(app, R.id.login_broker_title) == "Alphaax Prime" })
        assertEquals(listOf("AlphaaxPrime-Server"), app.view<Spinner>(R.id.server_spinner).let { s -> (0 until s.count).map { s.getItemAtPosition(it) } })
        app.screenshot("login_after_broker_search")

        // the picked broker is the one the demo account form opens on
        app.click(R.id.register_demo_button)
        assertTrue(app.runUntil { app.destination == R.id.openDemoFragment })
        assertEquals("Alphaax Prime / AlphaaxPrime-Server", text(app, R.id.open_demo_server))
    }

    @Test
    fun openDemoAccountFromTheDrawerChecksTheFormCreatesTheAccountAndLogsInWithIt() {
        // assumeTrue skips the test instead of failing it when StandIn could not start its account
        // service.
        val app = loggedIn(100001)
        // another stand-in (another JVM) holding port 9004 would create the account out of reach
        assumeTrue("port 9004 is taken", app.standIn.accountServiceStarted)
        // The drawer's demo entry leads to the login screen, where the register button opens the
        // form.
        drawerItem(app, R.id.menu_open_demo)
        assertTrue(app.runUntil { app.destination == R.id.loginFragment })
        assertTrue(app.runUntil { text(app, R.id.login_broker_title) == "Alphaax Markets" })
        app.click(R.id.register_demo_button)
        assertTrue(app.runUntil { app.destination == R.id.openDemoFragment })
        // The form offers the demo server of the broker from the current login, not its live
        // server.
        assertTrue(app.runUntil { text(app, R.id.open_demo_server) == "Alphaax Markets / AlphaaxMarkets-Demo" })

        // The create button reports one problem at a time, in this order: empty fields, email,
        // phone, then leverage and deposit. Each correction moves to the next message.
        app.click(R.id.open_demo_create_button)
        assertEquals("Please fill in all fields", toast())
        fillDemoForm(app, "ada@", "12345", "200", "2500")
        app.click(R.id.open_demo_create_button)
        assertEquals("Please enter a valid email", toast())
        app.type(R.id.open_demo_email, "ada@example.com")
        app.click(R.id.open_demo_create_button)
        assertEquals("Please enter a valid phone number", toast())
        app.type(R.id.open_demo_phone, "+44 20 7946 0000")
        // Zero is refused, as the leverage and deposit must be positive whole numbers.
        app.type(R.id.open_demo_leverage, "0")
        app.click(R.id.open_demo_create_button)
        assertEquals("Leverage and deposit must be positive whole numbers", toast())
        app.type(R.id.open_demo_leverage, "200")
        app.click(R.id.open_demo_create_button)

        // On success the result panel replaces the form.
        assertTrue(app.runUntil { app.view<View>(R.id.open_demo_result).visibility == View.VISIBLE })
        assertEquals(View.GONE, app.view<View>(R.id.open_demo_form).visibility)
        // The login is parsed from the result label and looked up in StandIn. This proves the
        // account exists there with the passwords and name shown.
        val login = text(app, R.id.open_demo_result_login).removePrefix("Login: ").toLong()
        val created = app.standIn.account(login)
        assertEquals("Master password: ${created.masterPassword}", text(app, R.id.open_demo_result_master_password))
        assertEquals("Investor password: ${created.investorPassword}", text(app, R.id.open_demo_result_investor_password))
        assertEquals("Ada Lovelace", created.name)
        app.screenshot("open_demo_created")

        // Logging in from the result screen uses the new account. The balance is awaited because
        // it arrives after the connection and must equal the 2500 deposit typed.
        app.click(R.id.open_demo_login_button)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && GlobalState.connected })
        val account = GlobalState.currentAccount!!
        assertEquals(login, account.login)
        assertTrue(account.isDemoAccount)
        assertTrue(app.runUntil { GlobalState.currentAccount!!.balance == 2500.0 })
        assertEquals(200, account.leverage)
    }

    @Test
    fun manageAccountsListsSwitchesDeletesAndAdds() {
        val app = loggedIn(100001)
        open(app, R.id.menu_manage_accounts, R.id.accountListFragment)
        val list = app.view<RecyclerView>(R.id.login_list_recycler)
        // Only the account logged in so far is saved.
        assertTrue(app.runUntil { rows(app, list).map { rowText(it, R.id.login_client_name) } == listOf("Demo Trader") })

        // add: the login screen, then home with the second account
        app.click(R.id.btn_add_login)
        // The add button returns to login, and the second login then saves a second account.
        assertTrue(app.runUntil { app.destination == R.id.loginFragment })
        assertTrue(app.runUntil { (app.activity.findViewById<Spinner>(R.id.server_spinner)?.count ?: 0) > 0 })
        loggedIn(100002, app = app)

        open(app, R.id.menu_manage_accounts, R.id.accountListFragment)
        val accounts = app.view<RecyclerView>(R.id.login_list_recycler)
        assertTrue(app.runUntil { rows(app, accounts).size == 2 })
        // Both rows belong to the same live server. The subtitle is matched exactly, including the
        // double spaces around the dash.
        assertEquals(setOf("AC 100001  -  AlphaaxMarkets-Live", "AC 100002  -  AlphaaxMarkets-Live"),
            rows(app, accounts).map { rowText(it, R.id.login_subtitle) }.toSet())
        assertTrue(app.runUntil { rows(app, accounts).all { showsLogo(it.findViewById(R.id.login_broker_logo), "11") } })
        app.screenshot("manage_accounts")

        // the current account can't be deleted
        row(app, accounts, 100002).findViewById<View>(R.id.login_remove).performClick()
        app.run(200)
        assertEquals("The current account cannot be deleted", toast())

        // switch to 100001: the session reconnects with it
        row(app, accounts, 100001).performClick()
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment })
        assertTrue(app.runUntil { GlobalState.connected && GlobalState.currentAccount?.login == 100001L && GlobalState.currentAccount?.clientName == "Demo Trader" })

        // delete 100002 after the question; Cancel keeps it
        open(app, R.id.menu_manage_accounts, R.id.accountListFragment)
        val again = app.view<RecyclerView>(R.id.login_list_recycler)
        row(app, again, 100002).findViewById<View>(R.id.login_remove).performClick()
        app.run(200)
        val ask = latestAlert()!!
        assertEquals("Delete account 100002 (Second Trader) from this device?", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Cancel leaves both rows in place. Only the positive button deletes the account, and the
        // deletion also reaches the saved accounts in preferences.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.run(200)
        assertEquals(2, rows(app, again).size)
        row(app, again, 100002).findViewById<View>(R.id.login_remove).performClick()
        app.run(200)
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.run(300)
        assertEquals("Account 100002 deleted", toast())
        assertEquals(listOf("Demo Trader"), rows(app, again).map { rowText(it, R.id.login_client_name) })
        assertTrue(app.runUntil { PreferencesManager.getInstance().getSavedAccounts().map { it.login } == listOf(100001L) })
    }

    @Test
    fun profileShowsAccountFiguresBadgeLogoAndKeepsAutoLogin() {
        val app = loggedIn(100001)
        // Waits for the account currency first, because the balance row expected below includes
        // it.
        assertTrue(app.runUntil { GlobalState.currentAccount!!.currency == "USD" })
        // Clears the cache just as the profile opens, so the logo assertion checks that the
        // profile fetches the logo itself.
        logoNotCachedWhenTheNextScreenOpens(app)
        open(app, R.id.menu_profile, R.id.profileFragment)
        assertEquals("Alphaax Markets", text(app, R.id.broker_name))
        assertEquals("AlphaaxMarkets-Live", text(app, R.id.server_name))
        assertEquals("Demo", text(app, R.id.account_type_badge))
        assertEquals("100001", profileRow(app, R.id.row_login))
        assertEquals("Demo Trader", profileRow(app, R.id.row_name))
        assertEquals("demo.trader@example.com", profileRow(app, R.id.row_email))
        assertEquals("Cyprus", profileRow(app, R.id.row_country))
        assertEquals("1:100", profileRow(app, R.id.row_leverage))
        // The expected text is formatted with the default locale, just as a device would show it.
        assertEquals(String.format("%.2f USD", GlobalState.currentAccount!!.balance), profileRow(app, R.id.row_balance))
        assertTrue(app.runUntil { showsLogo(app.view(R.id.broker_logo), "11") })
        app.screenshot("profile")

        // on since the login kept the password; off, and still off when the screen opens again
        val autoLogin = app.view<SwitchCompat>(R.id.switch_auto_login)
        // The switch starts on because the login kept the password. Each click changes the stored
        // preference at once, and the value is read back when the screen opens again.
        assertTrue(autoLogin.isChecked)
        autoLogin.performClick()
        assertFalse(PreferencesManager.getInstance().isAutoLoginEnabled())
        app.view<View>(R.id.btn_back).performClick()
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment })
        open(app, R.id.menu_profile, R.id.profileFragment)
        assertFalse(app.view<SwitchCompat>(R.id.switch_auto_login).isChecked)
        app.view<SwitchCompat>(R.id.switch_auto_login).performClick()
        assertTrue(PreferencesManager.getInstance().isAutoLoginEnabled())
    }

    @Test
    fun changePasswordRefusesBadInputThenChangesMasterAndInvestorPasswords() {
        // Account 100003 is used so that changing its passwords leaves the accounts used by other
        // tests alone.
        val app = loggedIn(100003)
        val master = app.standIn.account(100003).masterPassword
        logoNotCachedWhenTheNextScreenOpens(app)
        open(app, R.id.menu_change_password, R.id.changePasswordFragment)
        assertEquals("AlphaaxMarkets-Live", text(app, R.id.server_name))
        // The investor warning is hidden for a master login.
        assertEquals(View.GONE, app.view<View>(R.id.investor_warning).visibility)
        assertTrue(app.runUntil { showsLogo(app.view(R.id.broker_logo), "11") })

        // Each call replaces all three fields and then submits. confirm defaults to new, so the
        // passwords match unless a test says otherwise.
        fun submit(current: String, new: String, confirm: String = new) {
            app.type(R.id.current_password, current)
            app.type(R.id.new_password, new)
            app.type(R.id.confirm_password, confirm)
            app.click(R.id.btn_submit)
        }
        // The first three refusals are checked on the device and appear in the status line. A
        // wrong current password is refused by the server, shown as a toast, and the button is
        // enabled again.
        submit("", "Secret55")
        assertEquals("All fields are required", text(app, R.id.status_message))
        submit(master, "Secret55", "Secret56")
        assertEquals("Passwords do not match", text(app, R.id.status_message))
        submit(master, master)
        assertEquals("The new password must differ from the current one", text(app, R.id.status_message))
        submit("Wrong99", "Secret55")
        assertTrue(app.runUntil { toast() == "Current password is wrong" })
        assertTrue(app.view<Button>(R.id.btn_submit).isEnabled)
        assertEquals(master, app.standIn.account(100003).masterPassword)

        // A successful change updates both the server's record and the password held for the
        // current account.
        submit(master, "Secret55")
        assertTrue(app.runUntil { toast() == "Master password changed" })
        assertEquals("Secret55", app.standIn.account(100003).masterPassword)
        assertEquals("Secret55", GlobalState.currentAccount!!.password)
        app.screenshot("change_password")

        // Index 1 of the spinner selects the investor password, and the hint of the
        // current-password field changes to match.
        app.view<Spinner>(R.id.password_type_spinner).setSelection(1)
        app.run(200)
        assertEquals("Current investor password", app.view<TextView>(R.id.current_password).hint.toString())
        submit("Secret55", "Watch55")
        assertTrue(app.runUntil { toast() == "Investor password changed" })
        assertEquals("Watch55", app.standIn.account(100003).investorPassword)
        // the account still logs in with its master password
        assertEquals("Secret55", GlobalState.currentAccount!!.password)
        app.view<View>(R.id.btn_back).performClick()
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment })
        // A longer wait is given, because the session reconnects with the new master password
        // after leaving the screen.
        assertTrue(app.runUntil(15000) { GlobalState.connected })
        assertFalse(GlobalState.currentAccount!!.isInvestor)
        // The reconnect is made as master, not investor, and the saved account stores the new
        // master password.
        assertTrue(app.runUntil { PreferencesManager.getInstance().getSavedAccounts().single { it.login == 100003L }.password == "Secret55" })
    }

    @Test
    fun aboutShowsVersionBrokerConnectionAndOpensBrokerInfoAndEula() {
        val app = loggedIn(100001)
        logoNotCachedWhenTheNextScreenOpens(app)
        open(app, R.id.menu_about, R.id.aboutFragment)
        // These values come from the current session: version, broker, demo badge, connection
        // state and server with login.
        assertEquals("Version 1.0", text(app, R.id.about_version))
        assertEquals("Alphaax Markets", text(app, R.id.about_broker_name))
        assertEquals("Demo", text(app, R.id.about_account_type_badge))
        assertEquals("Connected", text(app, R.id.about_connection_status))
        assertEquals("AlphaaxMarkets-Live / 100001", text(app, R.id.about_server_account))
        assertTrue(app.runUntil { showsLogo(app.view(R.id.about_broker_logo), "11") })
        app.screenshot("about")

        app.click(R.id.about_eula_link)
        // The link is not opened inside the app. A VIEW intent is sent to another activity.
        val eula = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, eula.action)
        assertEquals("https://example.com/eula", eula.dataString)

        // The broker row opens broker info, which shows the portal's company data and the broker's
        // slaves and parent, with "-" where there is none.
        app.click(R.id.about_broker_row)
        assertTrue(app.runUntil { app.destination == R.id.brokerInfoFragment })
        app.run(300)
        assertEquals("Alphaax Markets", text(app, R.id.broker_info_name))
        assertEquals("Alphaax Markets Ltd", text(app, R.id.broker_info_company_name))
        assertEquals("12 Harbour Street, Limassol 3036", text(app, R.id.broker_info_address))
        assertEquals("Cyprus", text(app, R.id.broker_info_country))
        assertEquals("https://alphaax-markets.example", text(app, R.id.broker_info_website))
        assertEquals("support@alphaax-markets.example", text(app, R.id.broker_info_contact_email))
        assertEquals("complaints@alphaax-markets.example", text(app, R.id.broker_info_complaint_email))
        assertEquals("MASTER", text(app, R.id.broker_info_type))
        assertEquals("-", text(app, R.id.broker_info_parent))
        assertEquals("Alphaax Prime", text(app, R.id.broker_info_slaves))
        assertTrue(app.runUntil { showsLogo(app.view(R.id.broker_info_logo), "11") })
        app.screenshot("broker_info")
    }

    @Test
    fun journalShowsTodayCopiesAndOpensAnEarlierDay() {
        val app = loggedIn(100001)
        // An earlier day's log is written into the app's documents directory before the journal
        // opens, so it appears among the files listed.
        val documents = app.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        File(documents, "02-01-2024.txt").writeText("09:15:00.000 AM App opened\n09:15:02.000 AM succeed to login with 100002\n")
        open(app, R.id.menu_journal, R.id.journalFragment)
        // The title uses today's file name, which follows the same dd-MM-yyyy pattern the files
        // are named with.
        val today = DateFormatter.formatNowWithPattern("dd-MM-yyyy")
        assertEquals("Log of $today", text(app, R.id.tv_log_title))
        val log = text(app, R.id.tv_log_content)
        // Today's log already holds this session's entries, including the login of 100001.
        assertTrue(log, log.contains("App opened") && log.contains("succeed to login with 100001"))
        app.screenshot("journal")

        // The clipboard must hold exactly the text the screen shows.
        app.click(R.id.btn_copy)
        assertEquals("Log copied to clipboard", toast())
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(log, clipboard.primaryClip!!.getItemAt(0).text.toString())

        app.click(R.id.btn_select_date)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val names = (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() }
        assertTrue(names.toString(), names.containsAll(listOf("$today.txt", "02-01-2024.txt")))
        // Today's file is listed first, ahead of the earlier one.
        assertEquals("$today.txt", names.first())
        // Choosing an item by its id loads that file and changes the title to the file-name form.
        popup.menu.performIdentifierAction(popup.menu.getItem(names.indexOf("02-01-2024.txt")).itemId, 0)
        app.run(100)
        assertEquals("Log for: 02-01-2024.txt", text(app, R.id.tv_log_title))
        assertTrue(text(app, R.id.tv_log_content).contains("succeed to login with 100002"))
    }

    @Test
    fun drawerUnlocksOneClickTradingAfterTheDisclaimerLocksItAndShowsUnreadMail() {
        val app = loggedIn(100001)
        // The drawer title shows the lock state. reset locked it before the test.
        assertEquals("One-click trading (locked)", drawerTitle(app, R.id.menu_one_click_trade))

        drawerItem(app, R.id.menu_one_click_trade)
        var dialog = latestAlert()!!
        assertTrue(dialog.isShowing)
        // Confirm stays disabled until the checkbox is ticked, and Cancel keeps trading locked.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.run(200)
        assertTrue(GlobalState.ui.oneClickTradeLocked)

        drawerItem(app, R.id.menu_one_click_trade)
        dialog = latestAlert()!!
        // The checkbox has no id here, so it is found by type in the dialog's view tree.
        find(dialog.window!!.decorView, CheckBox::class.java)!!.performClick()
        screenshot(dialog, "one_click_disclaimer")
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.run(200)
        assertEquals("One-click trading unlocked", toast())
        assertFalse(GlobalState.ui.oneClickTradeLocked)
        assertEquals("One-click trading (unlocked)", drawerTitle(app, R.id.menu_one_click_trade))
        // One-click mode can only be switched on once trading is unlocked.
        app.click(R.id.switch_one_click)
        assertTrue(app.view<SwitchCompat>(R.id.switch_one_click).isChecked)

        // locking again ends one-click mode: the quotes lose their buy/sell buttons
        drawerItem(app, R.id.menu_one_click_trade)
        assertEquals("One-click trading locked", toast())
        assertTrue(GlobalState.ui.oneClickTradeLocked)
        assertFalse(app.view<SwitchCompat>(R.id.switch_one_click).isChecked)
        assertEquals(null, app.activity.findViewById<View>(R.id.detail_btn_buy))
        assertEquals("One-click trading (locked)", drawerTitle(app, R.id.menu_one_click_trade))

        // the mailbox item shows the unread count
        assertTrue(app.runUntil { GlobalState.ui.unreadMailCount > 0 })
        app.view<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        app.run(300)
        val menu = app.view<ListView>(R.id.nav_view)
        val mailRow = (0 until menu.adapter.count).first { item(menu, it).id == R.id.menu_mailbox }
        val badge = menu.adapter.getView(mailRow, null, menu).findViewById<TextView>(R.id.drawer_item_badge)
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals(GlobalState.ui.unreadMailCount.toString(), badge.text.toString())
        app.screenshot("drawer_mail_badge")
    }

    @Test
    fun languageToggleRecreatesTheAppInTurkishAndBack() {
        val app = loggedIn(100001)
        // The entry names the other language, so its title reads "Turkish" while the app is in
        // English.
        assertEquals("Turkish", drawerTitle(app, R.id.menu_language))
        val before = app.activity
        drawerItem(app, R.id.menu_language)
        // The switch recreates the activity, so a new instance is awaited. The choice is stored in
        // preferences before the assertions on the new titles.
        assertTrue(app.runUntil { app.activity !== before })
        assertEquals("tr", PreferencesManager.getInstance().getLanguage())
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment })
        app.run(300)
        assertEquals("Profil", drawerTitle(app, R.id.menu_profile))
        assertEquals("İngilizce", drawerTitle(app, R.id.menu_language))
        app.view<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        app.run(200)
        app.screenshot("drawer_turkish")

        val turkish = app.activity
        // Toggling again brings English back, through another recreation.
        drawerItem(app, R.id.menu_language)
        assertTrue(app.runUntil { app.activity !== turkish })
        assertEquals("en", PreferencesManager.getInstance().getLanguage())
        app.run(300)
        assertEquals("Profile", drawerTitle(app, R.id.menu_profile))
    }

    @Test
    fun updateDialogShowsOnlyForANewerServedVersion() {
        val standIn = StandIn.ensureRunning()
        // With the served version equal to the app's, no update message may appear within 1.5 s of
        // running.
        val same = AppDriver().start()
        same.run(1500)
        assertEquals(null, latestAlert()?.findViewById<TextView>(android.R.id.message)?.text)
        AppDriver.closeAll()

        // Serving a newer version makes the next start show the prompt with both versions in its
        // message.
        standIn.androidVersion = "1.1"
        val app = AppDriver().start()
        assertTrue(app.runUntil { latestAlert()?.isShowing == true })
        val dialog = latestAlert()!!
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.startsWith("A new version (1.1) is available. You are currently using 1.0."))
        screenshot(dialog, "update_dialog")
        // Accepting the prompt opens the store link and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.run(200)
        val store = shadowOf(app.activity).nextStartedActivity
        assertEquals("https://alphaax-markets.example/downloads/app/android", store.dataString)
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun savedAccountsAndStateComeBackAfterARestartAndTheSessionReconnectsInTheForeground() {
        val app = loggedIn(100001)
        // to the background and back: the socket closes, then reconnects
        app.controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(GlobalState.connected)
        app.controller.restart().resume()
        assertTrue(app.runUntil { GlobalState.connected })

        // the process ends; a new one restores the saved accounts and the snapshot
        app.controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Clearing GlobalState and reloading it from preferences and the persisted snapshot stands
        // for a new process starting.
        GlobalState.currentAccount = null
        GlobalState.clearSessionData()
        GlobalState.savedAccounts.clear()
        GlobalState.loadSavedAccounts(PreferencesManager.getInstance().getSavedAccounts())
        GlobalState.restorePersistedState()

        // The new activity comes up on the quotes screen and reconnects as the restored account
        // without a login step.
        val again = AppDriver().open()
        assertEquals(R.id.quotesFragment, again.destination)
        assertTrue(again.runUntil { GlobalState.connected })
        assertEquals(100001L, GlobalState.currentAccount?.login)
        open(again, R.id.menu_manage_accounts, R.id.accountListFragment)
        assertEquals(listOf("Demo Trader"), rows(again, again.view(R.id.login_list_recycler)).map { rowText(it, R.id.login_client_name) })
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    fun aPortalWithOneBrokerSelectsItAndAFailedDemoCreationShowsTheError() {
        val standIn = StandIn.ensureRunning()
        // one broker, whose server's account service can't be reached
        val server = Server().apply { id = "299"; name = "AlphaaxPrime-Closed"; host = "127.0.0.2"; port = standIn.tradePort; brokerId = "12" }
        // Brokers set before the app starts are used as they are, so the single broker and its one
        // server are preselected.
        GlobalState.setBrokers(listOf(Broker("12", "Alphaax Prime").apply { servers = listOf(server) }))
        val app = started()
        assertEquals("Alphaax Prime", text(app, R.id.login_broker_title))
        assertEquals("AlphaaxPrime-Closed", app.view<Spinner>(R.id.server_spinner).selectedItem)

        app.click(R.id.register_demo_button)
        assertTrue(app.runUntil { app.destination == R.id.openDemoFragment })
        fillDemoForm(app, "ada@example.com", "+44 20 7946 0000", "100", "1000")
        app.click(R.id.open_demo_create_button)
        // A failed creation shows the error in a toast, keeps the form visible and enables the
        // button again for a retry.
        assertTrue(app.runUntil { toast()?.startsWith("Could not open the demo account: ") == true })
        assertTrue(app.view<Button>(R.id.open_demo_create_button).isEnabled)
        assertEquals(View.VISIBLE, app.view<View>(R.id.open_demo_form).visibility)
    }

    @Test
    fun anInvestorLoginOnALiveAccountShowsLiveAndCannotChangePasswords() {
        // 100002 is a live account. Logging in with its investor password gives an investor
        // session that is not a demo account.
        val investor = StandIn.ensureRunning().account(100002).investorPassword
        val app = loggedIn(100002, investor)
        assertTrue(GlobalState.currentAccount!!.isInvestor)
        assertFalse(GlobalState.currentAccount!!.isDemoAccount)
        open(app, R.id.menu_profile, R.id.profileFragment)
        assertEquals("Live", text(app, R.id.account_type_badge))
        app.click(R.id.btn_change_password)
        assertTrue(app.runUntil { app.destination == R.id.changePasswordFragment })
        assertEquals(View.VISIBLE, app.view<View>(R.id.investor_warning).visibility)
        app.type(R.id.current_password, investor)
        app.type(R.id.new_password, "Other77")
        app.type(R.id.confirm_password, "Other77")
        // In investor mode the submission is refused on the device and the button is disabled, and
        // the server's investor password stays unchanged.
        app.click(R.id.btn_submit)
        assertEquals("Passwords cannot be changed in investor mode", text(app, R.id.status_message))
        assertFalse(app.view<Button>(R.id.btn_submit).isEnabled)
        assertEquals(investor, app.standIn.account(100002).investorPassword)
    }
}
