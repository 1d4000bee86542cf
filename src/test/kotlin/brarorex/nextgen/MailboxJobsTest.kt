/*
 * Drives MainActivity under Robolectric through the mailbox. Each test logs into an account with
 * loggedIn, opens the drawer's mailbox entry and checks the list rows, unread dots and both badges
 * against the unread count in GlobalState. Reading a mail is checked by opening it and waiting for
 * the count to drop. Attachments are checked by tapping download, following the ACTION_VIEW intent
 * Robolectric records, and reading the saved file back through FileProvider. offeredViews takes
 * the recorded intents as it reads them, so each call sees only intents started since the previous
 * call.
 */
package brarorex.nextgen

import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Environment
import android.provider.OpenableColumns
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.DrawerMenuAdapter
import brarorex.nextgen.ui.util.BadgeDrawable
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.StandIn
import java.io.File

/** The mailbox: list, unread badges, reading a mail and its attachments, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MailboxJobsTest {

    /**
     * The map is replaced through reflection rather than cleared, so the field must exist under
     * that name in the FileProvider on the classpath; otherwise getDeclaredField throws and every
     * test fails in setup.
     */
    @Before
    fun reset() {
        // FileProvider keeps its roots in a static cache, while each test has its own files dir
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    }

    /**
     * Shuts down the drivers through the companion, so a test need not keep a reference to close
     * its driver.
     */
    @After
    fun close() = AppDriver.closeAll()

    // The stand-in runs once per JVM and remembers read mails, so each test keeps to its own
    // account or mail and compares counts with those it saw first.
    private fun loggedIn(login: Long): AppDriver {
        val app = AppDriver().start()
        // runUntil returns a Boolean, and each result is asserted so that a condition that is
        // never met fails the test at the step that stalled rather than at a later view lookup.
        assertTrue(app.runUntil { app.view<Spinner>(R.id.server_spinner).count > 0 })
        val account = app.standIn.account(login)
        app.logIn(account.login, account.masterPassword)
        // The method returns only after the quotes screen shows and GlobalState.connected is true,
        // so callers can go to the mailbox and send mail requests straight away.
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && GlobalState.connected })
        return app
    }

    /**
     * The !! makes a missing UI state fail the test with a NullPointerException rather than
     * reading as zero.
     */
    private fun unread() = GlobalState.uiState.value!!.unreadMailCount

    /**
     * The navigation icon is cast to BadgeDrawable, so any other icon fails the test with a
     * ClassCastException.
     */
    private fun toolbarBadge(app: AppDriver) = (app.view<Toolbar>(R.id.toolbar).navigationIcon as BadgeDrawable).getCount()

    /** Opens the drawer and returns its mailbox row as drawn, before tapping it if [tap]. */
    private fun drawerMailbox(app: AppDriver, tap: Boolean): View {
        // The drawer opens without animation, and running 100 ms lets its list lay out before the
        // adapter is read.
        app.view<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        app.run(100)
        val menu = app.view<ListView>(R.id.nav_view)
        // The entry is found by its menu id, not by its position; first throws if no item has that
        // id.
        val index = (0 until menu.adapter.count).first {
            (menu.adapter.getItem(it) as DrawerMenuAdapter.DrawerMenuItem).id == R.id.menu_mailbox
        }
        // getView with no view to recycle builds a fresh row, so the badge read from it reflects
        // the adapter's current data.
        val row = menu.adapter.getView(index, null, menu)
        if (tap) {
            // The click goes through the ListView's item click listener as a tap would, and the
            // wait needs both the list destination and a closed drawer.
            menu.performItemClick(row, index, index.toLong())
            val drawer = app.view<DrawerLayout>(R.id.drawer_layout)
            assertTrue(app.runUntil { app.destination == R.id.mailboxListFragment && !drawer.isDrawerOpen(GravityCompat.START) })
        }
        return row
    }

    private fun rows(app: AppDriver): List<View> {
        val list = app.view<RecyclerView>(R.id.mailbox_recycler)
        // Only children currently attached to the RecyclerView are returned, in child order, so
        // rows scrolled off screen are not counted.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun subject(row: View) = row.findViewById<TextView>(R.id.mail_subject).text.toString()

    /**
     * first throws NoSuchElementException when no attached row has that subject.
     */
    private fun row(app: AppDriver, subject: String) = rows(app).first { subject(it) == subject }

    /**
     * A row counts as unread only when its dot is VISIBLE; INVISIBLE and GONE both read as read.
     */
    private fun unreadDot(row: View) = row.findViewById<View>(R.id.mail_unread_dot).visibility == View.VISIBLE

    private fun openMail(app: AppDriver, subject: String) {
        row(app, subject).performClick()
        // The wait also needs the detail subject view to exist, so the assertions after this call
        // find the detail layout.
        assertTrue(app.runUntil { app.destination == R.id.mailDetailFragment && app.activity.findViewById<View>(R.id.detail_subject) != null })
    }

    /**
     * Downloads are expected in a mail subfolder of the app's external Downloads files dir, which
     * the tests list and read back.
     */
    private fun mailFolder(app: AppDriver) =
        File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mail")

    /** The ACTION_VIEW intents offered so far, unwrapped from their choosers. */
    private fun offeredViews(app: AppDriver): List<Intent> = generateSequence { shadowOf(app.activity).nextStartedActivity }
        .map { it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! }.toList()

    private fun tapDownload(app: AppDriver, name: String) {
        // Finds the attachment row whose name text matches exactly and clicks its download
        // control; first throws if no row has that name.
        val box = app.view<LinearLayout>(R.id.detail_attachments_container)
        val row = (0 until box.childCount).map { box.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.attachment_name).text == name }
        row.findViewById<View>(R.id.attachment_download).performClick()
    }

    @Test
    fun mailboxListsAccountMailsNewestFirstWithUnreadBadges() {
        val app = loggedIn(100003)
        // the session asked for the mailbox: both badges show before the screen opens
        assertTrue(app.runUntil { unread() > 0 && toolbarBadge(app) == unread() })
        // With tap = false the drawer row is only read, so the drawer badge is checked against the
        // same count without leaving the quotes screen.
        val badge = drawerMailbox(app, tap = false).findViewById<TextView>(R.id.drawer_item_badge)
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals(unread().toString(), badge.text.toString())

        drawerMailbox(app, tap = true)
        assertTrue(app.runUntil { rows(app).size == 2 })
        // This account's two mails are expected in this exact order, with the later subject first.
        assertEquals(listOf("Holiday trading hours", "Welcome to your trading account"), rows(app).map { subject(it) })
        // The number of dots must equal the unread count, so each unread mail shows one dot and no
        // read mail shows one.
        assertEquals(unread(), rows(app).count { unreadDot(it) })
        assertEquals(View.GONE, app.view<View>(R.id.mailbox_empty).visibility)
        app.screenshot("mailbox-list")
        app.click(R.id.btn_back)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment })
    }

    @Test
    fun openingMailMarksItReadAndShowsItWithoutAttachments() {
        val app = loggedIn(100002)
        drawerMailbox(app, tap = true)
        assertTrue(app.runUntil { rows(app).size == 2 })
        assertTrue(unreadDot(row(app, "Holiday trading hours")))
        val before = unread()

        openMail(app, "Holiday trading hours")
        // The detail screen gets the mail's id as the mailId navigation argument, which is 2 for
        // this mail.
        assertEquals(2L, app.navController.currentBackStackEntry!!.arguments!!.getLong("mailId"))
        assertEquals("Holiday trading hours", app.view<TextView>(R.id.detail_subject).text.toString())
        assertEquals("Alphaax Dealing Desk", app.view<TextView>(R.id.detail_sender).text.toString())
        // This mail shows the priority marker and has no attachments, so the attachment card stays
        // GONE.
        assertEquals(View.VISIBLE, app.view<View>(R.id.detail_priority).visibility)
        assertEquals(View.GONE, app.view<View>(R.id.detail_attachments_card).visibility)
        // The drop by one from the count taken before opening is waited for rather than asserted
        // at once, and it must reach both GlobalState and the toolbar badge.
        assertTrue(app.runUntil { unread() == before - 1 && toolbarBadge(app) == before - 1 })
        app.screenshot("mail-detail-no-attachments")

        app.click(R.id.btn_back)
        assertTrue(app.runUntil { app.destination == R.id.mailboxListFragment && rows(app).size == 2 })
        // The list row has lost its dot after going back, with no manual refresh.
        assertTrue(!unreadDot(row(app, "Holiday trading hours")))
    }

    @Test
    fun attachmentsDownloadToMailFolderAndOpenThroughFileProvider() {
        val app = loggedIn(100001)
        drawerMailbox(app, tap = true)
        assertTrue(app.runUntil { rows(app).size == 3 })
        openMail(app, "Welcome to your trading account")
        // The server's copies of the attachments, which the downloads must match byte for byte.
        val stored = File(StandIn.dataDir(), "mail")

        tapDownload(app, "Contract-Specifications.pdf")
        // The toast is read right after the tap, before the app is run again, so the click shows
        // it without delay.
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast())
        val pdf = File(mailFolder(app), "Contract-Specifications.pdf")
        // A started viewer activity marks the end of the download; peek leaves the intent in place
        // for offeredViews to take.
        assertTrue(app.runUntil { shadowOf(app.activity).peekNextStartedActivity() != null })
        assertArrayEquals(File(stored, "Contract-Specifications.pdf").readBytes(), pdf.readBytes())
        // single fails if the one download offered more than one viewer.
        val view = offeredViews(app).single()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals(FileProvider.getUriForFile(app.activity, "alphaax.nextgen.fileprovider", pdf), view.data)
        // The path after the authority is mail followed by the file name, so the provider root
        // maps onto the mail folder.
        assertEquals("content://alphaax.nextgen.fileprovider/mail/Contract-Specifications.pdf", view.data.toString())
        // Without the read grant flag the receiving app could not open the content URI.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // the viewer finds the saved file through the provider
        val provider = ProviderInfo().apply { authority = "alphaax.nextgen.fileprovider"; grantUriPermissions = true }
        // FileProvider refuses to attach unless grantUriPermissions is true, so the flag is set
        // before the provider is created.
        Robolectric.buildContentProvider(FileProvider::class.java).create(provider)
        // The query must return one row whose display name and size match the saved file, so the
        // URI resolves to that file.
        app.activity.contentResolver.query(view.data!!, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Contract-Specifications.pdf", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(pdf.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }

        app.click(R.id.detail_download_all)
        val offered = ArrayList<Intent>()
        // offeredViews takes intents as it reads them, so each pass adds only new ones; the wait
        // ends once both attachments of download all have been offered.
        assertTrue(app.runUntil { offered.addAll(offeredViews(app)); offered.size == 2 })
        assertEquals(setOf("text/plain", "application/pdf"), offered.map { it.type }.toSet())
        // The folder holds only the two attachment files, and no other file is left in it.
        assertEquals(setOf("Contract-Specifications.pdf", "Trading-Terms.txt"), mailFolder(app).list()!!.toSet())
        assertArrayEquals(File(stored, "Trading-Terms.txt").readBytes(), File(mailFolder(app), "Trading-Terms.txt").readBytes())
        app.screenshot("mail-detail-attachments")
    }

    @Test
    fun openListFollowsConfirmedReadsAndIgnoresRefusedOnes() {
        val app = loggedIn(100001)
        drawerMailbox(app, tap = true)
        assertTrue(app.runUntil { rows(app).size == 3 })
        assertTrue(unreadDot(row(app, "Your monthly statement")))
        val before = unread()
        // a read of a mail the server doesn't know is refused (no id); a known one is confirmed
        WebSocketManager.getInstance().markMailRead(99)
        WebSocketManager.getInstance().markMailRead(3)
        // Only the row for mail 3 loses its dot; the asserts below show that the refused request
        // for 99 changed neither the count nor any other row.
        assertTrue(app.runUntil { !unreadDot(row(app, "Your monthly statement")) })
        // A read confirmed by the server does not navigate away from the list.
        assertEquals(R.id.mailboxListFragment, app.destination)
        assertEquals(before - 1, unread())
        assertEquals(before - 1, rows(app).count { unreadDot(it) })
    }

    @Test
    fun missingAttachmentSavesAndOffersNothing() {
        val app = loggedIn(100001)
        drawerMailbox(app, tap = true)
        assertTrue(app.runUntil { rows(app).size == 3 })
        openMail(app, "Welcome to your trading account")
        // the server refuses an index past the mail's two attachments; the next request is
        // answered after it, so its file shows that the refusal has been handled
        WebSocketManager.getInstance().downloadMailAttachment(1, 2)
        tapDownload(app, "Trading-Terms.txt")
        assertTrue(app.runUntil { shadowOf(app.activity).peekNextStartedActivity() != null })
        // Only the requested text file reached the folder; the refused request saved nothing.
        assertEquals(listOf("Trading-Terms.txt"), mailFolder(app).list()!!.toList())
        assertEquals("text/plain", offeredViews(app).single().type)
        // offeredViews has taken the one intent, and no other is left, so the refusal started no
        // viewer.
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }
}
