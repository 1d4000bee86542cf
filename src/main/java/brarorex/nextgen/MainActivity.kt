/*
 * Hosts the app's navigation graph and keeps the shared chrome (toolbar, side drawer, bottom tabs
 * and connection bar) in step with the current destination and with GlobalState. onCreate picks
 * the start graph and wires the views, then installs two destination listeners: one switches
 * WebSocket auto-reconnect, and the other shows or hides chrome, resyncs the bottom tab and asks
 * the visible fragment for toolbar buttons. GlobalState.uiState drives the drawer header, the menu
 * badges, the connection colour and error handling, while three flows are collected only while the
 * activity is started. Tab switches slide in a direction chosen by tab order, and moves between
 * tabs and other screens use a whole-window zoom fade.
 */
package brarorex.nextgen

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI

import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.coroutines.launch

import brarorex.nextgen.network.ApiClient
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.network.models.response.AppUpdateResponse
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.DrawerMenuAdapter
import brarorex.nextgen.ui.fragments.TradeFragment
import brarorex.nextgen.ui.util.BadgeDrawable
import brarorex.nextgen.util.PreferencesManager
import brarorex.nextgen.util.VersionComparer

import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AlphaaX"

        internal const val TOOLBAR_REFRESH_EVERY_N_TICKS = 4L

        /**
         * Per-process flag so the chart WebView is pre-warmed only once.
         */
        private var chartPreWarmed = false
    }

    // UI Components
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerListView: ListView
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var toolbar: Toolbar
    /**
     * Built in initializeViews from the default menu list. updateDrawerMenuItems replaces entries
     * in place by position, so its index lookups depend on this list keeping its order.
     */
    private lateinit var drawerAdapter: DrawerMenuAdapter
    /**
     * Its top margin is set to the toolbar height on tab destinations and zeroed elsewhere, so
     * content sits below a visible toolbar and fills the screen when the toolbar is hidden.
     */
    private lateinit var fragmentContainer: android.widget.LinearLayout
    
    // Navigation
    private lateinit var navController: NavController
    /**
     * Lists the four tab destinations as top level, so Up on them opens the drawer instead of
     * popping the back stack.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Reset to null on each destination change and reassigned one frame later to the new fragment
     * if it implements ToolbarButtonListener. While it is null the toolbar shows no custom
     * buttons.
     */
    private var currentToolbarListener: ToolbarButtonListener? = null
    /**
     * True only while updateBottomNavigationSelection sets the selected tab from code. The bottom
     * navigation listener returns early while it is set, so syncing the highlight does not start a
     * second navigation.
     */
    private var isUpdatingBottomNavigation = false
    
    // Toolbar Equity Views
    private var toolbarEquityContainer: View? = null
    private var toolbarEquityValue: TextView? = null
    
    // Toolbar Trade Tabs (Trades / Net Trades)
    private var toolbarTradeTabsContainer: View? = null
    private var toolbarTabTrades: Button? = null
    private var toolbarTabNetTrades: Button? = null

    // Broker Logo
    private var currentBrokerId: String? = null
    /**
     * Looked up through drawerLayout like the drawer header views, and given the same bitmap or
     * placeholder as drawerBrokerLogo.
     */
    private var toolbarBrokerLogo: ImageView? = null
    /** Broker title text view. */
    private var brokerTitleTextView: TextView? = null

    // Drawer Header Views
    private var drawerBrokerLogo: ImageView? = null
    private var drawerClientName: TextView? = null
    private var drawerAccountLogin: TextView? = null
    /**
     * Visible only for a demo account, and hidden when no account is logged in.
     */
    private var drawerDemoBadge: TextView? = null

    // Connection Status Views
    private var tvConnectionStatus: TextView? = null
    /**
     * Internal so other classes in the module can reach it. Its tint turns blue or red with the
     * connection state in subscribeToState.
     */
    internal var connectionProgress: ProgressBar? = null

    // Toolbar menu reference (for programmatically added buttons)
    var toolbarMenu: Menu? = null

    // Cached menu badge drawable
    private var menuBadgeDrawable: BadgeDrawable? = null

    /**
     * Fragment tarafından sağlanan toolbar buton bilgisi
     */
    interface ToolbarButtonListener {
        /**
         * Fragment'ın toolbar butonları
         */
        fun getToolbarButtons(): List<ToolbarButton>
        
        /**
         * Buton tıklandığında çağrılır
         */
        fun onToolbarButtonClick(buttonId: Int)
    }
    
    /**
     * id is both the menu item id and the value passed back to onToolbarButtonClick. iconRes is
     * drawn in the custom action view, and visible maps to the menu item's visibility.
     */
    data class ToolbarButton(
        val id: Int,
        val iconRes: Int,
        val title: String,
        val visible: Boolean = true
    )

    /**
     * Call order matters here. The language is applied before setContentView so inflated text uses
     * it, and setupNavigation assigns the navController field that startConnectionChecker reads
     * later. The drawer and tab setup both need the views that initializeViews looks up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        applyLanguagePreferenceBeforeRender()
        setContentView(R.layout.activity_main)

        // Initialize the WebView provider early
        WebView(this).destroy()

        // App version check (runs in background, silent on failure)
        checkForAppUpdate()

        // Initialize Navigation Component
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        /**
         * This local shadows the field of the same name; the field itself is set in
         * setupNavigation.
         */
        val navController = navHostFragment.navController

        // Inflate graph based on authentication state
        if (GlobalState.currentAccount != null) {
            // Kullanıcı giriş yapmış
            if (savedInstanceState == null) {
                // Done only on a fresh start. After recreation the controller restores its own
                // back stack, which setting a new graph here would reset.
                val graph = navController.navInflater.inflate(R.navigation.nav_graph)
                graph.setStartDestination(R.id.home_graph) // Home graph'e yönlendir
                navController.setGraph(graph)

                // Restore last fragment if available
                val lastFragmentId = PreferencesManager.getInstance().getLastFragment()
                // A stored id that cannot be reached from the home graph makes navigate throw; the
                // catch logs it and the user stays on the start destination.
                if (lastFragmentId != null) {
                    try {
                        navController.navigate(lastFragmentId)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to navigate to last fragment: $lastFragmentId", e)
                    }
                }
            }
            // Runs on every creation with an account, fresh or restored, so updateDrawerHeader
            // finds no cached logo until the broker logo is loaded again.
            GlobalState.savedLogos.clear()
        }
        // Sync the saved language preference into GlobalState
        applyLanguagePreference()

        // Initialize views
        initializeViews()

        // Setup toolbar
        setSupportActionBar(toolbar)

        // Setup navigation
        setupNavigation()

        // Setup drawer navigation
        setupDrawerNavigation()

        // Setup bottom navigation
        setupBottomNavigation()

        // Subscribe to state changes
        subscribeToState()

        /**
         * Must come after setupNavigation, because it reads the navController field that
         * setupNavigation assigns.
         */
        startConnectionChecker()

        // Pre-warm the chart WebView shortly after startup
        scheduleChartPreWarm()
    }

    /**
     * Loads the chart page once in a throwaway WebView, 1.5s after startup.
     */
    private fun scheduleChartPreWarm() {
        // The flag is set before the delayed task runs. If the activity is destroyed within the
        // delay, the pre-warm is not tried again for the rest of the process.
        if (chartPreWarmed) return
        chartPreWarmed = true
        val activity = this
        // Posting on the decor view delays the work by 1500 ms so WebView loading does not compete
        // with first layout. The isDestroyed and isFinishing check skips the work for a closed
        // activity.
        window.decorView.postDelayed({
            if (activity.isDestroyed || activity.isFinishing) return@postDelayed
            try {
                val warm = WebView(activity)
                warm.settings.javaScriptEnabled = true
                warm.settings.allowFileAccess = true
                warm.settings.allowFileAccessFromFileURLs = true
                warm.settings.allowUniversalAccessFromFileURLs = true
                warm.settings.cacheMode = WebSettings.LOAD_DEFAULT
                warm.webViewClient = ChartPreWarmWebViewClient()
                // Any stored theme other than exactly light, including null, maps to dark.
                val theme = if (PreferencesManager.getInstance().getTheme() != "light") "dark" else "light"
                // The query carries the default locale's language, which
                // applyLanguagePreferenceBeforeRender set from preferences, together with the
                // chosen theme.
                warm.loadUrl("file:///android_asset/tv/index.html?lang=" +
                        Locale.getDefault().language + "&theme=" + theme)
                Log.d(TAG, "chart WebView pre-warm started")
            } catch (e: Exception) {
                Log.e(TAG, "chart pre-warm failed: ${e.message}", e)
            }
        }, 1500L)
    }


    override fun onDestroy() {
        super.onDestroy()
        // isFinishing separates a real close from a destroy for recreation, such as after
        // toggleLanguage calls recreate.
        if (isFinishing) {
            Log.d(TAG, "Activity finishing - app might be closing")
        }
    }

    /**
     * Called only for configuration changes the activity handles itself. The saved locale is
     * applied again so the resources keep the saved language after the new configuration arrives.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "onConfigurationChanged() - orientation changed")
        // Apply language preference again after configuration change (orientation change)
        applyLanguagePreferenceBeforeRender()
    }
    
    /**
     * Disable WebSocket auto-reconnect on authentication screens
     */
    private fun startConnectionChecker() {
        // Listen to navigation changes
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val isAuthDest = destination.id == R.id.loginFragment ||
                             destination.id == R.id.openDemoFragment ||
                             destination.id == R.id.brokerSearchFragment ||
                             destination.id == R.id.initialFragment
            // Reconnection is turned off on the login, demo-opening, broker search and initial
            // screens, and turned back on for every other destination.
            WebSocketManager.getInstance().autoReconnect = !isAuthDest
        }
    }
    
    /**
     * Apply language preference before setContentView to ensure UI loads with correct language
     */
    private fun applyLanguagePreferenceBeforeRender() {
        // Any failure is printed, and the resources keep the locale they already had.
        try {
            val preferencesManager = PreferencesManager.getInstance()
            val savedLanguage = preferencesManager.getLanguage()
            // The stored code is used as the language, for example tr or en. setDefault changes
            // the default locale for the whole process, including number and date formatting.
            val locale = Locale(savedLanguage)
            Locale.setDefault(locale)
            val config = android.content.res.Configuration()
            config.setLocale(locale)
            // updateConfiguration with a fresh Configuration that holds only the locale rewrites
            // this activity's resources, so getString calls after this point return the saved
            // language.
            resources.updateConfiguration(config, resources.displayMetrics)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Store the saved language preference in GlobalState
     */
    private fun applyLanguagePreference() {
        try {
            val preferencesManager = PreferencesManager.getInstance()
            val savedLanguage = preferencesManager.getLanguage()
            // GlobalState receives the same code the resources were set to, so state-driven text
            // matches the inflated UI.
            GlobalState.setLanguage(savedLanguage)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Initialize view references
     */
    private fun initializeViews() {
        // These five lookups fill lateinit fields that the rest of the class uses without null
        // checks.
        fragmentContainer = findViewById(R.id.fragment_container)
        drawerLayout = findViewById(R.id.drawer_layout)
        drawerListView = findViewById(R.id.nav_view)
        bottomNavigation = findViewById(R.id.bottom_nav)
        toolbar = findViewById(R.id.toolbar)

        // Initialize connection status views
        tvConnectionStatus = findViewById(R.id.tv_connection_status)
        connectionProgress = findViewById(R.id.connection_progress)

        // Initialize drawer header views
        try {
            // The header and logo views are searched inside drawerLayout and stored as nullable
            // fields, so a missing view becomes null. The try only catches exceptions thrown
            // during the lookup itself.
            drawerBrokerLogo = drawerLayout.findViewById(R.id.drawer_broker_logo)
            toolbarBrokerLogo = drawerLayout.findViewById(R.id.toolbar_broker_logo)
            brokerTitleTextView = drawerLayout.findViewById(R.id.tv_broker_title)
            drawerClientName = drawerLayout.findViewById(R.id.drawer_client_name)
            drawerAccountLogin = drawerLayout.findViewById(R.id.drawer_account_login)
            drawerDemoBadge = drawerLayout.findViewById(R.id.drawer_demo_badge)
            Log.d(TAG, "Drawer header views initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing drawer header views: ${e.message}", e)
        }

        // Initialize toolbar equity views
        try {
            // Searched within the toolbar. A layout without these ids leaves them null, and every
            // later use goes through a safe call.
            toolbarEquityContainer = toolbar.findViewById(R.id.toolbar_equity_container)
            toolbarEquityValue = toolbar.findViewById(R.id.tv_toolbar_equity)
            Log.d(TAG, "Toolbar equity views initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing toolbar equity views: ${e.message}", e)
        }
        
        // Initialize toolbar trade tabs
        try {
            // The tab buttons are handed to TradeFragment when that destination is shown, so they
            // are looked up before setupNavigation installs its listener.
            toolbarTradeTabsContainer = toolbar.findViewById(R.id.toolbar_trade_tabs_container)
            toolbarTabTrades = toolbar.findViewById(R.id.toolbar_tab_trades)
            toolbarTabNetTrades = toolbar.findViewById(R.id.toolbar_tab_net_trades)
            Log.d(TAG, "Toolbar trade tabs initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing toolbar trade tabs: ${e.message}", e)
        }

        // Initialize drawer adapter
        drawerAdapter = DrawerMenuAdapter(
            this, DrawerMenuAdapter.createDefaultMenuItems(this).toMutableList()
        )
    }

    /**
     * Setup Navigation Component
     */
    private fun setupNavigation() {
        // A missing host or a failed cast throws here and stops startup, since every later step
        // needs the controller.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment ?: throw IllegalStateException("NavHostFragment not found!")
        navController = navHostFragment.navController

        // Setup AppBarConfiguration
        appBarConfiguration = AppBarConfiguration.Builder(
            R.id.quotesFragment, // Quotes fragment ana ekran
            R.id.chartFragment, R.id.tradeFragment, R.id.historyFragment // Chart, Trade, History fragment'leri de üst seviye
        ).setOpenableLayout(drawerLayout).build()

        // Setup NavigationUI
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)

        // Show/hide toolbar and bottom navigation based on destination
        navController.addOnDestinationChangedListener { _, destination, _ ->
            // Update toolbar buttons when destination changes
            updateToolbarButtonsForFragment()
            
            // Update bottom navigation selection based on current destination
            updateBottomNavigationSelection(destination.id)

            // Home graph fragment'ları: navigation bar + toolbar göster
            if (destination.id == R.id.quotesFragment ||
                destination.id == R.id.chartFragment ||
                destination.id == R.id.tradeFragment ||
                destination.id == R.id.historyFragment
            ) {
                // Home graph'ta göster
                // fragment_container üst margin'i: 56dp
                val params = fragmentContainer.layoutParams as ViewGroup.MarginLayoutParams
                // Converts 56 dp to pixels: at density 2.75 that is 154 px, so the container's top
                // margin matches the toolbar height.
                val toolbarHeight = (56 * resources.displayMetrics.density).toInt() // 56dp
                params.topMargin = toolbarHeight
                fragmentContainer.layoutParams = params

                toolbar.visibility = View.VISIBLE
                tvConnectionStatus?.visibility = View.VISIBLE
                connectionProgress?.visibility = View.VISIBLE
                bottomNavigation.visibility = View.VISIBLE
                // The drawer can be swiped open only on the four tab screens; elsewhere it is
                // locked closed.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                
                // Toggle equity row vs trade tabs row visibility
                if (destination.id == R.id.quotesFragment) {
                    toolbarEquityContainer?.visibility = View.VISIBLE
                    toolbarTradeTabsContainer?.visibility = View.GONE
                } else if (destination.id == R.id.tradeFragment) {
                    // Show trade tabs for TradeFragment
                    toolbarEquityContainer?.visibility = View.GONE
                    toolbarTradeTabsContainer?.visibility = View.VISIBLE
                    // Prevent toolbar title from shifting tabs
                    supportActionBar?.title = ""

                    // Get tab references from fragment if available
                    toolbar.post {
                        // Posted to the toolbar's queue so the lookup runs after the destination
                        // callback. The first child of the host is taken as the visible fragment.
                        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
                        val tradeFragment = navHostFragment?.childFragmentManager?.fragments?.firstOrNull() as? TradeFragment
                        // If the first child is not a TradeFragment, the cast yields null and the
                        // tab buttons are not handed over.
                        tradeFragment?.setToolbarTabButtons(toolbarTabTrades, toolbarTabNetTrades)
                    }
                } else {
                    toolbarEquityContainer?.visibility = View.GONE
                    toolbarTradeTabsContainer?.visibility = View.GONE
                }

            } else {
                // Diğer destination'lar için margin sıfırla
                val params = fragmentContainer.layoutParams as ViewGroup.MarginLayoutParams
                // Non-tab screens have no toolbar, so their content starts at the top edge.
                params.topMargin = 0
                fragmentContainer.layoutParams = params

                toolbar.visibility = View.GONE
                
                // Show/hide connection status based on destination
                when (destination.id) {
                    // The order entry, position modify and position close screens keep the
                    // connection bar visible even though they have no toolbar.
                    R.id.newOrderFragment, R.id.modifyPositionFragment, R.id.closePositionFragment -> {
                        // Show connection status in order/modify/close fragments
                        tvConnectionStatus?.visibility = View.VISIBLE
                        connectionProgress?.visibility = View.VISIBLE
                    }
                    else -> {
                        // Hide in other fragments
                        tvConnectionStatus?.visibility = View.GONE
                        connectionProgress?.visibility = View.GONE
                    }
                }
                
                bottomNavigation.visibility = View.GONE
                toolbarEquityContainer?.visibility = View.GONE
                // Locked closed so a swipe cannot open the drawer over screens whose toolbar, and
                // with it the hamburger button, is hidden.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
        }
    }

    /**
     * Update toolbar buttons based on current fragment
     */
    private fun updateToolbarButtonsForFragment() {
        // Get current fragment and check if it implements ToolbarButtonListener
        currentToolbarListener = null
        
        // Rebuilds the menu with no buttons at once, so the previous fragment's buttons vanish
        // during the change instead of lingering for a frame.
        updateToolbarButtons()
        
        // Post to next frame to ensure we have the latest fragment reference
        toolbar.post {
            val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            val currentFragment = navHostFragment?.childFragmentManager?.fragments?.firstOrNull()
            // A fragment that does not implement the interface leaves the listener null and the
            // toolbar without buttons.
            currentToolbarListener = currentFragment as? ToolbarButtonListener
            updateToolbarButtons()
        }
    }
    
    /**
     * Update bottom navigation selection based on current destination
     */
    private fun updateBottomNavigationSelection(destinationId: Int) {
        // Only the four tab ids are matched; any other destination leaves the highlighted tab as
        // it was.
        try {
            // Temporarily disable listener to prevent programmatic navigation from triggering
            isUpdatingBottomNavigation = true
            
            // For example, reaching historyFragment from the drawer's history entry sets
            // selectedItemId to historyFragment. That fires the bottom navigation listener
            // synchronously, and the flag makes that call return without navigating.
            when (destinationId) {
                R.id.quotesFragment -> {
                    // findItem skips ids the menu lacks, and the selectedItemId comparison avoids
                    // firing the listener again when the tab is already highlighted.
                    if (bottomNavigation.menu.findItem(R.id.quotesFragment) != null) {
                        if (bottomNavigation.selectedItemId != R.id.quotesFragment) {
                            bottomNavigation.selectedItemId = R.id.quotesFragment
                        }
                    }
                }
                R.id.chartFragment -> {
                    if (bottomNavigation.menu.findItem(R.id.chartFragment) != null) {
                        if (bottomNavigation.selectedItemId != R.id.chartFragment) {
                            bottomNavigation.selectedItemId = R.id.chartFragment
                        }
                    }
                }
                R.id.tradeFragment -> {
                    if (bottomNavigation.menu.findItem(R.id.tradeFragment) != null) {
                        if (bottomNavigation.selectedItemId != R.id.tradeFragment) {
                            bottomNavigation.selectedItemId = R.id.tradeFragment
                        }
                    }
                }
                R.id.historyFragment -> {
                    if (bottomNavigation.menu.findItem(R.id.historyFragment) != null) {
                        if (bottomNavigation.selectedItemId != R.id.historyFragment) {
                            bottomNavigation.selectedItemId = R.id.historyFragment
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Silently handle any navigation errors
            Log.d(TAG, "Error updating bottom navigation selection: ${e.message}")
        } finally {
            // Re-enable listener
            isUpdatingBottomNavigation = false
        }
    }
    
    /**
     * Update toolbar buttons based on current listener
     */
    private fun updateToolbarButtons() {
        // Clears every item, including any inflated from the placeholder menu, before adding items
        // again. While toolbarMenu is still null (before onCreateOptionsMenu), every step here
        // does nothing.
        toolbarMenu?.clear()
        val buttons = currentToolbarListener?.getToolbarButtons() ?: emptyList()
        
        for (button in buttons) {
            // The button id becomes the menu item id, so onOptionsItemSelected can pass it
            // straight back to the listener.
            val menuItem = toolbarMenu?.add(Menu.NONE, button.id, Menu.NONE, button.title)
            menuItem?.setIcon(button.iconRes)
            menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            menuItem?.isVisible = button.visible
            
            // Custom action view with the button icon
            val itemView = LayoutInflater.from(this).inflate(R.layout.toolbar_button, null)
            val iconView = itemView.findViewById<ImageView>(R.id.icon)
            iconView.setImageResource(button.iconRes)
            
            // The click reads currentToolbarListener when the tap happens, so a tap after a
            // fragment change goes to the new listener, or nowhere if it is null.
            itemView.setOnClickListener {
                currentToolbarListener?.onToolbarButtonClick(button.id)
            }
            
            menuItem?.actionView = itemView
        }
    }

    /**
     * Create options menu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Stores the menu so later destination changes can rebuild it, then fills it at once in
        // case the listener was set before the menu existed.
        menuInflater.inflate(R.menu.toolbar_placeholder, menu)
        toolbarMenu = menu
        // Update buttons after menu is created
        updateToolbarButtons()
        return true
    }

    /**
     * Setup drawer navigation
     */
    private fun setupDrawerNavigation() {
        Log.d(TAG, "setupDrawerNavigation()")
        // drawerAdapter zaten initializeViews()'da oluşturuluyor

        // Initialize drawer toggle / hamburger menu
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close
        )
        // The toggle draws the hamburger icon and ties its state to drawer slides. syncState
        // matches the icon to whether the drawer is open right now.
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        // Set adapter to ListView
        drawerListView.adapter = drawerAdapter

        // Set click listener
        drawerListView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val item = drawerAdapter.getItem(position) as DrawerMenuAdapter.DrawerMenuItem
            // The cast expects every adapter entry to be a DrawerMenuItem, as drawerItemIndexById
            // also does.
            handleDrawerItemClick(item)
        }
    }

    /**
     * Setup bottom navigation
     */
    private fun setupBottomNavigation() {
        // Bottom navigation item selection
        bottomNavigation.setOnItemSelectedListener { item ->
            // If we're programmatically updating the selection, ignore the event
            if (isUpdatingBottomNavigation) {
                // Returning true keeps the highlight that updateBottomNavigationSelection has just
                // set.
                return@setOnItemSelectedListener true
            }
            
            // A null current destination never equals a tab id, so the inequality check passes but
            // isInAnyGraph comes out false.
            val currentDestinationId = navController.currentDestination?.id
            val targetDestinationId = item.itemId

            // Zaten aynı ekrandaysak, tekrar navigate etme
            if (currentDestinationId != targetDestinationId) {
                val allowedDestinations = listOf(
                    R.id.quotesFragment,
                    R.id.chartFragment,
                    R.id.tradeFragment,
                    R.id.historyFragment
                )

                // Yalnızca şu anki fragment home graph sekmelerinden biriyse geçiş yap
                val isInAnyGraph = allowedDestinations.contains(currentDestinationId)

                // Tab switching happens only from another tab. From profileFragment, for example,
                // tapping Chart navigates nowhere, yet the listener returns true, which still lets
                // the tapped item take the highlight.
                if (isInAnyGraph) {
                    when (item.itemId) {
                        // navOptionsForPush is evaluated before navigate runs, so it compares the
                        // old destination with the target to choose the slide direction.
                        R.id.quotesFragment -> navController.navigate(
                            R.id.quotesFragment, null, navOptionsForPush(
                                R.id.quotesFragment
                            )
                        )

                        R.id.chartFragment -> navController.navigate(
                            R.id.chartFragment, null, navOptionsForPush(
                                R.id.chartFragment

                            )
                        )

                        R.id.tradeFragment -> navController.navigate(
                            R.id.tradeFragment, null, navOptionsForPush(
                                R.id.tradeFragment
                            )
                        )

                        R.id.historyFragment -> navController.navigate(
                            R.id.historyFragment, null, navOptionsForPush(
                                R.id.historyFragment
                            )
                        )

                        else -> return@setOnItemSelectedListener false
                    }
                    return@setOnItemSelectedListener true
                }
                // Allowed seçenek kapsamı dışındayız, hiç yapma
                return@setOnItemSelectedListener true
            }
            // Reaching here means the tapped tab is already the current destination; returning
            // true keeps it selected.
            true
        }
    }

    /**
     * Handle drawer menu item clicks
     */
    private fun handleDrawerItemClick(item: DrawerMenuAdapter.DrawerMenuItem) {
        // Disabled items do nothing, and the drawer stays open.
        if (!item.isEnabled) return

        when (item.id) {
            // Profile, accounts, password, journal, about and mailbox open with the zoom
            // transition, while trades and history slide like tab switches.
            R.id.menu_profile -> navigateFromTabToOther(R.id.profileFragment)
            R.id.menu_manage_accounts -> navigateFromTabToOther(R.id.accountListFragment)
            // The lock toggle closes the drawer itself; the closeDrawer call below then runs on a
            // drawer that is already closing.
            R.id.menu_one_click_trade -> toggleOneClickTradeLock()
            R.id.menu_open_demo -> {
                // Navigates to the nested auth graph without NavOptions, so no custom animation is
                // applied.
                navController.navigate(R.id.auth_graph)
            }
            R.id.menu_change_password -> navigateFromTabToOther(R.id.changePasswordFragment)
            R.id.menu_trades -> {
                // navOptionsForPush sets singleTop, so choosing Trades while Trades is on top does
                // not add a second copy.
                navController.navigate(
                    R.id.tradeFragment, null, navOptionsForPush(R.id.tradeFragment)
                )
            }
            R.id.menu_history -> {
                navController.navigate(
                    R.id.historyFragment, null, navOptionsForPush(R.id.historyFragment)
                )
            }
            R.id.menu_journal -> navigateFromTabToOther(R.id.journalFragment)
            R.id.menu_about -> navigateFromTabToOther(R.id.aboutFragment)
            R.id.menu_mailbox -> navigateFromTabToOther(R.id.mailboxListFragment)
            // Changing the language recreates the activity, so the closeDrawer call below acts on
            // a screen that is about to be rebuilt.
            R.id.menu_language -> toggleLanguage()
        }

        // Close drawer after selection
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * State değişikliklerini observe et
     */
    private fun subscribeToState() {
        // Hamburger menu click toggles the drawer
        toolbar.setNavigationOnClickListener {
            // Set after setupDrawerNavigation, so this is the navigation click listener the
            // toolbar keeps: it opens or closes the start drawer by hand.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                drawerLayout.openDrawer(GravityCompat.START)
            }
        }

        // observe(this) delivers only while the activity is at least started, and it stops on
        // destroy. Each emission refreshes the drawer, the badge, the connection bar and any
        // pending error.
        GlobalState.uiState.observe(this) { appState ->
            if (isDestroyed) return@observe
            updateDrawerHeader()
            updateDrawerMenuItems()

            // Menu icon with unread mail badge; the badge drawable is created once and reused
            val menuDrawable = ContextCompat.getDrawable(this, R.drawable.ic_menu)
            if (menuDrawable != null) {
                // The BadgeDrawable wraps the first icon loaded and is kept; later emissions only
                // change its count. For example, 3 unread mails shows 3 on the same drawable.
                val cached = menuBadgeDrawable ?: BadgeDrawable(
                    menuDrawable, resources.displayMetrics.density
                ).also { menuBadgeDrawable = it }
                cached.setCount(appState.unreadMailCount)
                // Setting the navigation icon directly replaces the hamburger drawn by the drawer
                // toggle with the badged icon.
                toolbar.navigationIcon = cached
            }

            val connected = appState.isConnected
            tvConnectionStatus?.text = if (connected) getString(R.string.connected_status) else getString(
                R.string.disconnected_status
            )
            // Connected tints the progress bar primary blue, and disconnected tints it error red.
            val colorRes = if (connected) R.color.primary_blue else R.color.error_red
            connectionProgress?.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))

            // The error is consumed once. Any non-empty message shows a toast, is cleared from
            // GlobalState and also clears currentAccount, whether or not it triggers the redirect.
            appState.errorMessage?.let { error ->
                if (error.isNotEmpty()) {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()

                    // "Login Disabled" veya "Broker Server not found" hatası alındığında hesap listesi ekranına yönlendir
                    // Only these two exact strings redirect to the account list, and not while the
                    // login screen is showing.
                    if (navController.currentDestination?.id != R.id.loginFragment && (error == "Login Disabled" || error == "Broker Server not found")) {
                        // navigateFromTabToOther only starts the fade here. The navigation itself
                        // runs when the animation ends, by which time clearError and the account
                        // reset below have already run.
                        navigateFromTabToOther(R.id.accountListFragment)
                    }

                    GlobalState.clearError()
                    // With currentAccount null, the next updateDrawerHeader shows the
                    // not-logged-in header and refreshToolbarEquity returns early.
                    GlobalState.currentAccount = null
                }
            }
        }

        // Each flow gets its own coroutine because a collect suspends until cancelled.
        // repeatOnLifecycle cancels all three when the activity stops and restarts them when it
        // starts.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectAccountRevision()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectTradeResults()
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectUiTimerTicks()
            }
        }
    }

    /**
     * Equity = bakiye + kredi + açık pozisyonların kârı + swap
     */
    internal fun refreshToolbarEquity() {
        // Returns without touching the toolbar when no account is set, so the last shown equity
        // stays on screen.
        val account = GlobalState.currentAccount ?: return
        val positions = GlobalState.openPositions.values
        val profitSum = positions.sumOf { it.currentProfit }
        val swapSum = positions.sumOf { it.swap }
        // For example, balance 1000 and credit 50, with positions of profit 20 and -5 and swaps -1
        // and 0, give 1050 + 15 - 1 = 1064.
        val equity = (account.balance + account.credit) + profitSum + swapSum
        updateToolbarEquity(equity)
    }

    /**
     * Çekmece başlığını (müşteri adı, hesap, broker logosu) güncelle
     */
    internal fun updateDrawerHeader() {
        // Internal so other classes in the module can request a header refresh. Any exception,
        // including one from the non-null assertions on the header text views, is printed, and the
        // rest of the update is skipped.
        try {
            val account = GlobalState.currentAccount
            
            if (account != null) {
                // The name falls back in turn: a non-blank clientName, else a non-blank name, else
                // the login number as text, else empty. For example, a blank clientName, a null
                // name and login 12345 give 12345.
                val name = account.clientName?.takeIf { it.isNotBlank() }
                    ?: account.name?.takeIf { it.isNotBlank() }
                    ?: (account.login?.toString() ?: "")
                
                val isInvestorText =
                    if (account.isInvestor) getString(R.string.investor_indicator) else ""
                // The label and the name are concatenated directly, so any space between them has
                // to come from the label resource.
                drawerClientName!!.text = getString(R.string.client_label) + "$name$isInvestorText"
                
                // Stays at the unknown-broker text when the account has no broker or the broker's
                // name is null.
                var brokerName = getString(R.string.unknown_broker)
                account.broker?.let { broker ->
                    brokerName = broker.name ?: getString(R.string.unknown_broker)
                    // Stored in a field that the logo callback reads when it runs, so after a
                    // broker change the callback shows the newer broker's cached logo.
                    currentBrokerId = broker.id
                    
                    // Load broker logo through BrokerApiClient (with caching)
                    BrokerApiClient.getInstance().loadBrokerLogo(currentBrokerId) {
                        // runOnUiThread runs the view update on the main thread, whichever thread
                        // calls back. The bitmap is read from GlobalState.savedLogos rather than
                        // passed to the callback.
                        runOnUiThread {
                            val cachedBitmap = GlobalState.savedLogos[currentBrokerId] as? Bitmap
                            // A recycled bitmap can no longer be drawn, so it is treated like a
                            // missing one and the placeholder is shown.
                            if (cachedBitmap != null && !cachedBitmap.isRecycled) {
                                drawerBrokerLogo?.setImageBitmap(cachedBitmap)
                                toolbarBrokerLogo?.setImageBitmap(cachedBitmap)
                            } else {
                                // Fallback to placeholder if bitmap is not available
                                drawerBrokerLogo?.setImageResource(R.drawable.ic_logo_placeholder)
                                toolbarBrokerLogo?.setImageResource(R.drawable.ic_logo_placeholder)
                            }
                        }
                    }
                    if (brokerTitleTextView != null) {
                        val currentAccountForTitle = GlobalState.currentAccount
                        // Reads the broker name again from GlobalState without the unknown-broker
                        // fallback, so a null name leaves the title empty.
                        val brokerName = currentAccountForTitle?.broker?.name
                        brokerTitleTextView?.text = brokerName
                    }
                }
                
                val accountLabel = getString(R.string.account_label)
                // For example, login 12345 with no broker shows the account label, 12345, a dash
                // and the unknown-broker text.
                drawerAccountLogin!!.text = "$accountLabel${account.login} - $brokerName"
                drawerDemoBadge?.visibility = if (account.isDemoAccount) View.VISIBLE else View.GONE
                
            } else {
                drawerClientName!!.text = getString(R.string.client_label) + getString(R.string.not_logged_in)
                drawerAccountLogin!!.text = getString(R.string.account_label) + getString(R.string.unknown_broker)
                drawerDemoBadge?.visibility = View.GONE
                
                // Both logo views get the placeholder. currentBrokerId is cleared next, so a logo
                // callback that is still pending reads the cache with a null id.
                runOnUiThread {
                    drawerBrokerLogo?.setImageResource(R.drawable.ic_logo_placeholder)
                    toolbarBrokerLogo?.setImageResource(R.drawable.ic_logo_placeholder)
                }
                brokerTitleTextView?.text = getString(R.string.broker_label)
                currentBrokerId = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Çekmecedeki mailbox okunmamış mail sayısını, One Click Trade etiket/simgesini ve dil öğesini güncelle
     */
    private fun updateDrawerMenuItems() {
        try {
            // Güncelle mail öge'nin okunmamış sayı rozeti
            val mailIndex = drawerItemIndexById(R.id.menu_mailbox)
            if (mailIndex >= 0) {
                val mailItem = drawerAdapter.getItem(mailIndex) as DrawerMenuAdapter.DrawerMenuItem
                // A missing uiState value counts as zero unread mails.
                val unreadCount = GlobalState.uiState.value?.unreadMailCount ?: 0
                // updateItem is called only on a change, so repeated emissions with the same count
                // leave the adapter alone.
                if (mailItem.badgeCount != unreadCount) {
                    drawerAdapter.updateItem(mailIndex, mailItem.copy(badgeCount = unreadCount))
                }
            }

            // Güncelle One Click Trade etiket ve simgesi
            val isOneClickLocked = GlobalState.uiState.value?.oneClickTradeLocked ?: true
            // A missing uiState value counts as locked. Without a one-click entry the method
            // returns here, and the language entry is not updated either.
            val oneClickIndex = drawerItemIndexById(R.id.menu_one_click_trade)
            if (oneClickIndex < 0) return
            val oneClickItem = drawerAdapter.getItem(oneClickIndex) as DrawerMenuAdapter.DrawerMenuItem
            val titleRes = if (isOneClickLocked) R.string.menu_one_click_trade_locked
                           else R.string.menu_one_click_trade_unlocked
            val iconRes = if (isOneClickLocked) R.drawable.ic_lock
                          else R.drawable.ic_lock_open
            val newTitle = getString(titleRes)
            // Title and icon are compared together. Unlocking, for example, switches to the
            // unlocked string and ic_lock_open in a single updateItem call.
            if (oneClickItem.title != newTitle || oneClickItem.iconResId != iconRes) {
                drawerAdapter.updateItem(oneClickIndex, oneClickItem.copy(title = newTitle, iconResId = iconRes))
            }
            
            // Güncelle language ögeesi title
            val currentLanguage = PreferencesManager.getInstance().getLanguage()
            val languageIndex = drawerItemIndexById(R.id.menu_language)
            if (languageIndex < 0) return
            val languageItem = drawerAdapter.getItem(languageIndex) as DrawerMenuAdapter.DrawerMenuItem
            // The entry names the language a tap will switch to. With tr saved it reads English,
            // and with any other value it reads Turkish, matching toggleLanguage, which turns
            // every value other than tr into tr.
            val languageTitleRes = if (currentLanguage == "tr") R.string.language_english else R.string.language_turkish
            val newLanguageTitle = getString(languageTitleRes)
            if (languageItem.title != newLanguageTitle) {
                drawerAdapter.updateItem(languageIndex, languageItem.copy(title = newLanguageTitle))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating drawer menu items: ${e.message}", e)
            e.printStackTrace()
        }
    }

    /**
     * Verilen ID'ye karşılık gelen çekmece liste indeksini döner; bulunamazsa -1.
     */
    private fun drawerItemIndexById(menuId: Int): Int {
        // A linear scan that returns the first entry with the id; every entry is cast to
        // DrawerMenuItem.
        for (i in 0 until drawerAdapter.count) {
            if ((drawerAdapter.getItem(i) as DrawerMenuAdapter.DrawerMenuItem).id == menuId) return i
        }
        return -1
    }

    /**
     * Toggle One Click Trade lock state with disclaimer
     */
    private fun toggleOneClickTradeLock() {
        try {
            // A missing uiState value is treated as locked, so the tap opens the disclaimer.
            val isCurrentlyLocked = GlobalState.uiState.value?.oneClickTradeLocked ?: true

            if (isCurrentlyLocked) {
                // Unlocking - Show disclaimer dialog
                val builder = AlertDialog.Builder(this@MainActivity, R.style.AppAlertDialog)
                    .setTitle("Disclaimer")
                    .setMessage("By enabling One Click Trading operations, you can get into binding trades opening/closing due to the one click operations. If you enable one click trading, the broker server you are connected to will not be responsible for any trades processed through one click trading. \n\n By clicking \"I Agree\", you are entering in to a binding contract of accepting the terms and conditions of the One Click Trading Operations.")
                    .setPositiveButton("Continue") { _, _ ->
                        // User agreed - proceed with unlock
                        GlobalState.setOneClickTradeLocked(false)
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.one_click_trade_unlocked_msg),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .setNegativeButton("Decline", null)

                // Create custom view with checkbox
                val checkboxContainer = android.widget.LinearLayout(this@MainActivity)
                // The agreement checkbox sits in a custom view below the message, and the dialog's
                // positive button stays disabled until it is checked.
                checkboxContainer.orientation = android.widget.LinearLayout.HORIZONTAL
                checkboxContainer.gravity = android.view.Gravity.CENTER_VERTICAL
                // 20 dp in pixels: at density 3 this is 60 px, applied to the left, top and right
                // but not the bottom.
                val padding =
                    (20 * checkboxContainer.resources.displayMetrics.density).toInt()  // 20dp to pixels
                checkboxContainer.setPadding(padding, padding, padding, 0)

                val checkbox = CheckBox(this@MainActivity)
                checkbox.id = android.view.View.generateViewId()
                checkbox.text = "I Agree"
                checkbox.setTextColor(
                    androidx.core.content.ContextCompat.getColor(
                        this@MainActivity,
                        R.color.text_primary
                    )
                )
                checkboxContainer.addView(checkbox)

                builder.setView(checkboxContainer)

                // Create dialog to get button references
                val dialog = builder.create()

                // Disable positive button initially
                dialog.setOnShowListener {
                    // Set positive button to disabled state
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                    // The button was disabled on the line above, so on first show this always
                    // picks text_secondary.
                    val positiveColor =
                        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled) {
                            R.color.text_primary
                        } else {
                            R.color.text_secondary
                        }
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                        androidx.core.content.ContextCompat.getColor(
                            this@MainActivity,
                            positiveColor
                        )
                    )
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setBackgroundColor(
                        androidx.core.content.ContextCompat.getColor(
                            this@MainActivity,
                            R.color.white
                        )
                    )
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                        androidx.core.content.ContextCompat.getColor(
                            this@MainActivity,
                            R.color.text_primary
                        )
                    )
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setBackgroundColor(
                        androidx.core.content.ContextCompat.getColor(
                            this@MainActivity,
                            R.color.white
                        )
                    )

                    // Set text colors programmatically
                    dialog.findViewById<android.widget.TextView>(android.R.id.title)?.setTextColor(
                        androidx.core.content.ContextCompat.getColor(
                            this@MainActivity,
                            R.color.text_primary
                        )
                    )
                    // The title and message are recoloured inside the show listener because the
                    // dialog's views exist only once it has been created. The message text size is
                    // set to 14 sp.
                    val messageView = dialog.findViewById<android.widget.TextView>(android.R.id.message)
                    messageView?.setTextColor(
                        androidx.core.content.ContextCompat.getColor(
                            this@MainActivity,
                            R.color.text_primary
                        )
                    )
                    messageView?.textSize = 14f

                    // Set dialog background to white
                    dialog.window?.decorView?.findViewById<android.view.View>(android.R.id.content)
                        ?.setBackgroundColor(
                            androidx.core.content.ContextCompat.getColor(
                                this@MainActivity,
                                R.color.white
                            )
                        )
                }

                // Enable positive button when checkbox is checked
                checkbox.setOnCheckedChangeListener { _, isChecked ->
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = isChecked
                    // Unchecking disables the button again and restores the grey text, so
                    // agreement can be withdrawn before Continue is pressed.
                    val positiveColor = if (isChecked) R.color.text_primary else R.color.text_secondary
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                        androidx.core.content.ContextCompat.getColor(
                            this@MainActivity,
                            positiveColor
                        )
                    )
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setBackgroundColor(
                        androidx.core.content.ContextCompat.getColor(
                            this@MainActivity,
                            R.color.white
                        )
                    )
                }

                // Continue's click handler, set on the builder, unlocks and shows a toast; Decline
                // or dismissing the dialog leaves the lock as it was.
                dialog.show()
            } else {
                // Locking - Direct action
                GlobalState.setOneClickTradeLocked(true)
                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.one_click_trade_locked_msg),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Close drawer
            drawerLayout.closeDrawer(GravityCompat.START)
        } catch (e: Exception) {
            // Any failure while building or showing the dialog, or while changing the lock, ends
            // here with a generic error toast.
            e.printStackTrace()
            Toast.makeText(
                this@MainActivity,
                getString(R.string.error_toggling_one_click_trade),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Toggle app language between Turkish and English
     */
    private fun toggleLanguage() {
        try {
            val preferencesManager = PreferencesManager.getInstance()
            val currentLanguage = preferencesManager.getLanguage()
            // Only tr and en alternate: tr becomes en, and every other value, including en,
            // becomes tr.
            val newLanguage = if (currentLanguage == "tr") "en" else "tr"

            // Save new language preference
            preferencesManager.setLanguage(newLanguage)

            // Update GlobalState Language
            GlobalState.setLanguage(newLanguage)

            // Update app locale
            val locale = Locale(newLanguage)
            Locale.setDefault(locale)
            val config = android.content.res.Configuration()
            config.setLocale(locale)
            // Applied to this activity's resources first, so the toast below is already in the new
            // language before recreate rebuilds the screen.
            resources.updateConfiguration(config, resources.displayMetrics)

            // Close drawer
            drawerLayout.closeDrawer(GravityCompat.START)

            // Show confirmation
            val languageName = if (newLanguage == "tr") getString(R.string.language_turkish)
                               else getString(R.string.language_english)
            Toast.makeText(
                this@MainActivity,
                getString(R.string.language_changed_to, languageName),
                Toast.LENGTH_SHORT
            ).show()

            // Recreate activity to apply language change
            recreate()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                this@MainActivity,
                getString(R.string.error_changing_language),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Handle logout
     */
    private fun handleLogout() {
        GlobalState.logout()

        // Navigate to login fragment
        navController.navigate(R.id.loginFragment)

        Toast.makeText(this, getString(R.string.logged_out_successfully), Toast.LENGTH_SHORT).show()
    }

    /**
     * Handle back press
     */
    override fun onBackPressed() {
        // Back first closes an open drawer. On the listed destinations it plays the zoom-out and
        // pops; otherwise the default back handling runs.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (shouldUseCustomPopAnimation()) {
            animatePopBack()
        } else {
            super.onBackPressed()
        }
    }

    // =========================================================================
    //  Push & Modal Animasyonları
    // =========================================================================

    /**
     * Slide direction follows the tab order: moving to a later tab (or to/from a non-tab) slides in from the right.
     */
    private fun navOptionsForPush(toId: Int): NavOptions {
        // A destination's position in this list sets the slide direction; ids that are not in the
        // list give -1.
        val order = listOf(
            R.id.quotesFragment,
            R.id.chartFragment,
            R.id.tradeFragment,
            R.id.historyFragment
        )
        // With no current destination the target itself is used. For a tab target, from then
        // equals to and push is false; for any other target, both are -1 and push is true.
        val currentId = navController.currentDestination?.id ?: toId
        val from = order.indexOf(currentId)
        val to = order.indexOf(toId)
        // For example, chart (1) to history (3) is a push and enters from the right; trade (2) to
        // quotes (0) is not and enters from the left; any move that involves a non-tab id is a
        // push.
        val push = (from == -1 || to == -1 || to > from)
        // The pop animations mirror the enter and exit pair. launchSingleTop stops a second copy
        // from being added when the target is already on top.
        return NavOptions.Builder()
            .setEnterAnim(if (push) R.anim.slide_in_right else R.anim.slide_in_left)
            .setExitAnim(if (push) R.anim.slide_out_left else R.anim.slide_out_right)
            .setPopEnterAnim(if (push) R.anim.slide_in_left else R.anim.slide_in_right)
            .setPopExitAnim(if (push) R.anim.slide_out_right else R.anim.slide_out_left)
            .setLaunchSingleTop(true)
            .build()
    }

    /**
     * All four animations are set to 0, so the fragment swap is instant and hidden behind the
     * whole-window zoom animations.
     */
    private fun navOptionsNone(): NavOptions {
        return NavOptions.Builder()
            .setEnterAnim(0)
            .setExitAnim(0)
            .setPopEnterAnim(0)
            .setPopExitAnim(0)
            .build()
    }
    /**
     * Zoom-in transition from a tab to another screen: fades the root out, navigates, then fades it back in.
     */
    fun navigateFromTabToOther(destId: Int, args: Bundle? = null) {
        // The animation runs on the drawer layout, so the toolbar, tabs and content fade together.
        val root: View = drawerLayout
        val anim = AnimationUtils.loadAnimation(this, R.anim.zoom_in_fade_out)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Navigation waits for the fade-out to end, so the screen change happens while the
                // window is faded. args are passed to the destination unchanged.
                navController.navigate(destId, args, navOptionsNone())
                // Posted so the fade-in starts on a later pass of the main loop, after navigate
                // has returned.
                root.post {
                    root.startAnimation(AnimationUtils.loadAnimation(this@MainActivity, R.anim.zoom_in_fade_in))
                }
            }
        })
        root.startAnimation(anim)
    }

    /**
     * Zoom-out transition back to a tab: pops to it if it is on the back stack, otherwise navigates to it.
     */
    fun navigateFromOtherToTab(destId: Int, args: Bundle? = null) {
        val root: View = drawerLayout
        val anim = AnimationUtils.loadAnimation(this, R.anim.zoom_out_fade_out)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // popBackStack with inclusive false stops at destId and keeps it. It returns false
                // when destId is not on the back stack, and only then does a fresh navigate run.
                if (!navController.popBackStack(destId, false)) {
                    navController.navigate(destId, args, navOptionsNone())
                }
                root.post {
                    root.startAnimation(AnimationUtils.loadAnimation(this@MainActivity, R.anim.zoom_out_fade_in))
                }
            }
        })
        root.startAnimation(anim)
    }

    /**
     * Trade and history are in this set, so back from those tabs uses the zoom-out pop rather than
     * the default handling.
     */
    private fun shouldUseCustomPopAnimation(): Boolean = navController.currentDestination?.id in setOf(
        R.id.accountListFragment, R.id.openDemoFragment, R.id.changePasswordFragment,
        R.id.aboutFragment, R.id.tradeFragment, R.id.historyFragment,
    )

    private fun animatePopBack() {
        val root: View = drawerLayout
        val anim = AnimationUtils.loadAnimation(this, R.anim.zoom_out_fade_out)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Pops a single entry once the fade-out ends; the fade-in is posted so it runs
                // after the pop.
                navController.popBackStack()
                root.post {
                    root.startAnimation(AnimationUtils.loadAnimation(this@MainActivity, R.anim.zoom_out_fade_in))
                }
            }
        })
        root.startAnimation(anim)
    }

    /**
     * Handle toolbar item clicks
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every selected item id is passed to the current listener, and super then handles the
        // item as well.
        currentToolbarListener?.onToolbarButtonClick(item.itemId)
        return super.onOptionsItemSelected(item)
    }

    /**
     * Support for Up navigation (back button in toolbar)
     */
    override fun onSupportNavigateUp(): Boolean {
        // NavigationUI.navigateUp opens the drawer on the four top-level destinations and pops
        // elsewhere; if it returns false, the default Up handling runs.
        return NavigationUI.navigateUp(
            navController, appBarConfiguration
        ) || super.onSupportNavigateUp()
    }

    /**
     * Update toolbar equity value
     */
    private fun updateToolbarEquity(equityValue: Double) {
        // The equity Double is the format argument of the label string, so its rounding comes from
        // that resource's pattern.
        toolbarEquityValue?.text = getString(R.string.quotes_equity_label, equityValue)
    }

    /**
     * Check for app updates
     */
    private fun checkForAppUpdate() {
        // Runs on every onCreate, including the recreation after a language change; a failed check
        // is only logged.
        ApiClient.getInstance().checkForUpdates(object : ApiClient.ApiCallback<AppUpdateResponse> {
            override fun onSuccess(versions: AppUpdateResponse) {
                try {
                    val currentVersion = getCurrentAppVersion()
                    val latestVersion = versions.ANDROID_VERSION

                    // VersionComparer decides whether the remote version is newer. With the 1.0
                    // fallback installed, for example, any remote version it ranks higher opens
                    // the dialog.
                    if (VersionComparer.isUpdateAvailable(currentVersion, latestVersion)) {
                        showUpdateDialog(versions.ANDROID_URL, versions.ANDROID_VERSION, currentVersion)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking app version: ${e.message}", e)
                }
            }

            override fun onError(e: Exception) {
                // Silent fail - don't bother user if update check fails
                Log.d(TAG, "Failed to check for updates: ${e.message}")
            }
        })
    }

    /**
     * Get current app version from PackageManager ("1.0" if unavailable)
     */
    fun getCurrentAppVersion(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // A null versionName and a failed lookup both give 1.0.
            packageInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get app version: ${e.message}", e)
            "1.0"
        }
    }

    /**
     * Show update dialog with force update logic
     * @param appStoreUrl URL to open app store
     * @param remoteVersion Remote version from API
     * @param currentVersion Current app version
     */
    private fun showUpdateDialog(appStoreUrl: String, remoteVersion: String, currentVersion: String) {
        // The dialog cannot be cancelled and has only an Update button, so the app cannot be used
        // past it without leaving.
        AlertDialog.Builder(this, R.style.AppAlertDialog)
            .setTitle("Update Available")
            .setMessage("A new version ($remoteVersion) is available. You are currently using $currentVersion.\n\nPlease update to continue using the app.")
            .setPositiveButton("Update") { _, _ ->
                openAppStore(appStoreUrl)
                // The activity finishes after the intent is sent, even when openAppStore fails and
                // shows its toast.
                finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Open app store with given URL
     * @param appStoreUrl Full URL to app store (e.g., Google Play Store link)
     */
    private fun openAppStore(appStoreUrl: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(appStoreUrl)
            // startActivity throws when no app can handle the URL; the catch logs it and asks for
            // a manual update.
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open app store: ${e.message}", e)
            Toast.makeText(this, "Unable to open app store. Please update manually.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Dispatches a synthetic tap (down, then up 30ms later) at the given window coordinates.
     */
    fun simulateTapAt(x: Float, y: Float) {
        // Both events share downTime, and the up event is stamped 30 ms later without any real
        // wait.
        val downTime = android.os.SystemClock.uptimeMillis()
        val downEvent = android.view.MotionEvent.obtain(
            downTime, downTime, android.view.MotionEvent.ACTION_DOWN, x, y, 0
        )

        val upEvent = android.view.MotionEvent.obtain(
            downTime, downTime + 30, android.view.MotionEvent.ACTION_UP, x, y, 0
        )

        // The decor view dispatches each event synchronously through the view tree, with x and y
        // taken relative to the decor view, so both events are fully handled before the next line.
        window.decorView.dispatchTouchEvent(downEvent)
        window.decorView.dispatchTouchEvent(upEvent)
        // obtain takes events from a shared pool, and recycle returns them to it once dispatch has
        // finished.
        downEvent.recycle()
        upEvent.recycle()
    }


}
