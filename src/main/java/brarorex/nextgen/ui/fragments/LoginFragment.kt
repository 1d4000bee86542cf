/*
 * Runs the login screen. The user picks a broker and server from the shared broker list, enters
 * credentials, and the screen starts a session connection, moving to home once the session reports
 * it is connected. The broker list is read from GlobalState, or fetched once through
 * BrokerApiClient. Each broker change then runs through updateServerSpinner, updateBrokerLogo,
 * updateBrokerTitle and validateAndUpdateLoginButton. performLogin builds an Account, sets
 * isLoginInProgress and the global loading flag, and after a one-second delay hands the account to
 * GlobalState and WebSocketManager. Results come back through ProtocolListener callbacks and the
 * observed GlobalState error and connection status, and isLoginInProgress gates both navigation
 * and failure handling.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.network.ProtocolListener
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.PreferencesManager

/**
 * Handles the login screen with broker/server selection
 */
class LoginFragment : Fragment(), ProtocolListener {

    // Manager Fields
    private lateinit var prefs: PreferencesManager
    /**
     * Shared client used both to fetch the broker list and to load broker logos into
     * GlobalState.savedLogos.
     */
    private lateinit var brokerApiClient: BrokerApiClient

    // UI Elements
    private lateinit var serverSpinner: Spinner
    private lateinit var loginInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var savePasswordSwitch: SwitchCompat
    private lateinit var loginButton: Button
    private lateinit var showPasswordToggle: ImageView
    private lateinit var btnBack: ImageButton

    private lateinit var loginLogo: ImageView
    private lateinit var registerDemoButton: TextView
    /**
     * Kept nullable, so the broker-search click listener is attached only when the lookup found a
     * view.
     */
    private var brokerOverlay: View? = null

    private lateinit var loginBrokerTitle: TextView
    private lateinit var loginBrokerStatus: TextView

    // State Management
    private var selectedBroker: Broker? = null
    /**
     * Filled with a default by updateServerSpinner and later by spinner selection; it must be
     * non-null for the button to enable and for performLogin to proceed.
     */
    private var selectedServer: Server? = null
    /**
     * Flipped by togglePasswordVisibility; false means the password masking transformation is in
     * effect.
     */
    private var isPasswordVisible = false

    /**
     * True from performLogin until connected navigation, a handled failure or a caught connect
     * exception. While it is true, the uiState observer does not re-enable the button, and only
     * while it is true do handleLoginFailure and onConnectionChanged act.
     */
    private var isLoginInProgress = false
    /**
     * Built by performLogin and read by the delayed connect block and by onLoginSuccess, which
     * saves this field rather than its callback argument.
     */
    private var account: Account? = null

    override fun onResume() {
        super.onResume()
        // Callbacks reach this fragment only between resume and pause, since onPause unregisters
        // it.
        WebSocketManager.getInstance().setProtocolListener(this)
        android.util.Log.d(TAG, "Login Resume")
    }

    override fun onPause() {
        super.onPause()
        WebSocketManager.getInstance().setProtocolListener(null)
        // Loading is cleared on pause even if an attempt is still running; isLoginInProgress is
        // left as it is.
        GlobalState.setLoading(false)
        android.util.Log.d(TAG, "Login Pause")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnBack = view.findViewById(R.id.btn_back)

        // Manager Initialization
        prefs = PreferencesManager.getInstance()
        brokerApiClient = BrokerApiClient.getInstance()

        // Navigation logic for returning from search
        val navController = Navigation.findNavController(view)

        // The broker id may be written to this entry's handle or to the previous entry's handle,
        // so both are observed. An id missing from currentBrokers() is ignored, but the key is
        // still removed.
        navController.currentBackStackEntry?.savedStateHandle?.getLiveData<String>("selected_broker_id")?.observe(viewLifecycleOwner) { brokerId ->
            val selected = currentBrokers().find { it.id == brokerId }
            if (selected != null) {
                // Once selectedBroker is set, updateBrokerSpinner matches it by name in the loaded
                // list and refreshes the server, logo and title before the explicit refresh calls
                // below.
                selectedBroker = selected
                updateBrokerSpinner()
                updateServerSpinner()
                updateBrokerLogo()
                updateBrokerTitle()
                validateAndUpdateLoginButton()
            }
            // Cleanup: remove to prevent re-triggering on next back
            navController.currentBackStackEntry?.savedStateHandle?.remove<String>("selected_broker_id")
        }

        // Same handling as above, for an id left on the previous back-stack entry.
        navController.previousBackStackEntry?.savedStateHandle?.getLiveData<String>("selected_broker_id")?.observe(viewLifecycleOwner) { brokerId ->
            val selected = currentBrokers().find { it.id == brokerId }
            if (selected != null) {
                selectedBroker = selected
                updateBrokerSpinner()
                updateServerSpinner()
                updateBrokerLogo()
                updateBrokerTitle()
                validateAndUpdateLoginButton()
            }
            // Cleanup: remove to prevent re-triggering on next back
            navController.previousBackStackEntry?.savedStateHandle?.remove<String>("selected_broker_id")
        }

        // Views must be bound first, because setupListeners validates the inputs and loadBrokers
        // may set the selection and touch the spinner right away.
        initializeViews(view)
        setupListeners()
        loadBrokers()
        
        // Clear login state
        GlobalState.setLoggedIn(false)
        
        observeUiState()
        
        // Handle global touch down to clear focus and hide keyboard
        view.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                // The keyboard is hidden on every ACTION_DOWN; with nothing focused, a new
                // unattached View supplies the window token for the call.
                val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                val currentFocusView = requireActivity().currentFocus ?: android.view.View(requireContext())
                imm.hideSoftInputFromWindow(currentFocusView.windowToken, 0)
                
                // Clear focus from inputs
                loginInput.clearFocus()
                passwordInput.clearFocus()
            }
            // Returning false leaves the touch unconsumed, so it still reaches normal handling.
            false
        }
    }

    private fun initializeViews(view: View) {
        serverSpinner = view.findViewById(R.id.server_spinner)
        loginInput = view.findViewById(R.id.login_input)
        passwordInput = view.findViewById(R.id.password_input)
        savePasswordSwitch = view.findViewById(R.id.save_password_switch)
        loginButton = view.findViewById(R.id.login_button)
        showPasswordToggle = view.findViewById(R.id.show_password_toggle)
        loginLogo = view.findViewById(R.id.login_logo)
        registerDemoButton = view.findViewById(R.id.register_demo_button)
        loginBrokerTitle = view.findViewById(R.id.login_broker_title)
        loginBrokerStatus = view.findViewById(R.id.login_broker_status)
        brokerOverlay = view.findViewById(R.id.broker_overlay)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            requireActivity().onBackPressed()
        }
        loginButton.setOnClickListener {
            performLogin()
        }

        showPasswordToggle.setOnClickListener {
            togglePasswordVisibility()
        }

        registerDemoButton.setOnClickListener {
            navigateToRegisterDemo()
        }

        // Open broker search when the user taps anywhere on the broker field area.
        brokerOverlay?.setOnClickListener {
            // The search screen reports its pick back through the "selected_broker_id" key watched
            // in onViewCreated.
            Navigation.findNavController(requireView()).navigate(R.id.action_login_to_broker_search)
        }

        serverSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: android.widget.AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Applies only positions inside the current broker's server list; a position
                // beyond it leaves selectedServer unchanged.
                if (selectedBroker?.servers != null && position < selectedBroker!!.servers!!.size) {
                    selectedServer = selectedBroker!!.servers!![position]
                    android.util.Log.d(TAG, "Server selected: ${selectedServer?.name}")
                    validateAndUpdateLoginButton()
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>) {
                // Nothing selected
            }
        }

        setupInputValidation()
    }

    private fun setupInputValidation() {
        // Only onTextChanged does work, re-running button validation on each edit of either field.
        val textWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAndUpdateLoginButton()
            }
            override fun afterTextChanged(s: android.text.Editable) {}
        }
        
        loginInput.addTextChangedListener(textWatcher)
        passwordInput.addTextChangedListener(textWatcher)
        
        // Initial validation
        validateAndUpdateLoginButton()
    }

    /**
     * Enabled only when the trimmed login and password are both non-empty and a broker and a
     * server are picked; for example, a login of three spaces trims to empty and keeps the button
     * at half alpha.
     */
    private fun validateAndUpdateLoginButton() {
        val login = loginInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()
        val hasValidInput = login.isNotEmpty() && 
                          password.isNotEmpty() && 
                          selectedBroker != null &&
                          selectedServer != null
        
        loginButton.isEnabled = hasValidInput
        loginButton.alpha = if (hasValidInput) 1.0f else 0.5f
    }

    private fun currentBrokers(): List<Broker> {
        // Returns an empty list while uiState has no value or no brokers.
        return GlobalState.uiState.value?.brokers ?: emptyList()
    }

    private fun loadBrokers() {
        // A broker list already held in GlobalState is reused without a network fetch.
        if (currentBrokers().isNotEmpty()) {
            updateBrokerSpinner()
            return
        }

        brokerApiClient.fetchBrokers(object : BrokerApiClient.BrokerCallback {
            override fun onBrokersFetched(brokers: List<Broker>) {
                // The callback can arrive after the fragment is detached, when requireContext
                // would throw, so it is dropped.
                if (!isAdded) return

                // Stored globally so the back-stack observers and later visits find it through
                // currentBrokers().
                GlobalState.setBrokers(brokers)
                updateBrokerSpinner(brokers)
                android.util.Log.d(TAG, "Brokers loaded: ${brokers.size}")
            }

            override fun onBrokersFetchFailed(e: Exception) {
                if (!isAdded) return

                android.util.Log.e(TAG, "Failed to fetch brokers", e)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.failed_to_load_brokers, e.message ?: "Unknown error"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Chooses selectedBroker from the list rather than filling a widget. With no selection,
     * brokers[0] is taken. Otherwise the index of the last broker whose name matches
     * case-insensitively is used, and it defaults to 0. Example: with [A, B] and selected "b",
     * index 1 re-binds to the list's B object; with selected "C", index 0 picks A. An empty list
     * leaves the selection unchanged.
     */
    private fun updateBrokerSpinner(brokers: List<Broker> = currentBrokers()) {
        val brokerNames = mutableListOf<String>()
        var selectedIndex = 0

        for (i in brokers.indices) {
            val broker = brokers[i]
            brokerNames.add(broker.name ?: "Unknown")

            // Runs only on the first iteration when nothing is selected. Later iterations compare
            // against that pick, so for [A, B] index 0 is kept and the server, logo and title
            // refresh twice.
            if (selectedBroker == null) {
                selectedBroker = brokers[0]
                Log.d("Trader", selectedBroker?.name ?: "Unknown")
                updateServerSpinner()
                updateBrokerLogo()
                updateBrokerTitle()
            } else if (broker.name != null && broker.name.equals(selectedBroker?.name, ignoreCase = true)) {
                selectedIndex = i
            }
        }

        // False only for an empty list, where index 0 does not exist.
        if (selectedIndex < brokers.size) {
            selectedBroker = brokers[selectedIndex]
            updateServerSpinner()
            updateBrokerLogo()
            updateBrokerTitle()
        }
        
        // Final validation check
        validateAndUpdateLoginButton()
    }

    /**
     * Returns with no changes when there is no broker or server list, leaving the old adapter and
     * selectedServer as they are.
     */
    private fun updateServerSpinner() {
        val broker = selectedBroker ?: return
        val servers = broker.servers ?: return
        val serverNames = mutableListOf<String>()

        var alphaaxServerIndex = 0
        for (i in servers.indices) {
            val server = servers[i]
            serverNames.add(server.name ?: "Unknown")
            // The default server is the last one whose name contains the marker, and only when the
            // broker name contains it too. Example: with servers [s0, s1, s2] and a match on s2,
            // index 2 is chosen. Without a broker match, every list falls back to index 0.
            if (broker.name?.contains("Alphaax", ignoreCase = true) == true &&
                server.name?.contains("Alphaax", ignoreCase = true) == true) {
                alphaaxServerIndex = i
            }
        }

        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_layout, serverNames)
        adapter.setDropDownViewResource(R.layout.spinner_layout)
        serverSpinner.adapter = adapter

        if (servers.isNotEmpty()) {
            // The index is already below the list size here; minOf only clamps it.
            val validIndex = minOf(alphaaxServerIndex, servers.size - 1)
            selectedServer = servers[validIndex]
            // setSelection may later fire onItemSelected, which assigns the same server again and
            // revalidates the button.
            serverSpinner.setSelection(validIndex)
        }
    }

    /**
     * Moves the spinner to the first server whose id equals selectedServer's; with no match the
     * spinner position is left alone.
     */
    private fun updateServerSpinnerSelection() {
        val broker = selectedBroker
        val server = selectedServer
        if (broker == null || server == null) return

        val servers = broker.servers ?: return
        for (i in servers.indices) {
            if (servers[i].id == server.id) {
                serverSpinner.setSelection(i)
                break
            }
        }
    }

    private fun togglePasswordVisibility() {
        isPasswordVisible = !isPasswordVisible

        if (isPasswordVisible) {
            passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
        }

        // Changing the transformation method moves the cursor, so it is put back at the end of the
        // text.
        passwordInput.setSelection(passwordInput.text.length)
    }

    /**
     * Repeats the button's checks, each with its own toast, before building the Account.
     */
    private fun performLogin() {
        val login = loginInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()

        if (login.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.please_enter_login), Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.please_enter_password), Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedBroker == null) {
            Toast.makeText(requireContext(), getString(R.string.please_select_broker), Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedServer == null) {
            Toast.makeText(requireContext(), getString(R.string.please_select_server), Toast.LENGTH_SHORT).show()
            return
        }

        val acc = Account().apply {
            // The trimmed login is parsed as a Long account number; for example, "12345" becomes
            // 12345L.
            this.login = login.toLong()
            this.password = password
            this.broker = selectedBroker
            this.server = selectedServer
            this.savePassword = savePasswordSwitch.isChecked
        }
        account = acc

        // Auto-login is only switched on here when the switch is checked; it is never switched
        // off.
        if (savePasswordSwitch.isChecked) {
            prefs.setAutoLogin(true)
        }

        loginButton.isEnabled = false
        loginButton.alpha = 0.5f
        loginButton.text = getString(R.string.logging_in_button)
        isLoginInProgress = true
        GlobalState.setLoading(true)
        // Clears any earlier error so the uiState observer, now that isLoginInProgress is true,
        // does not treat an old error as this attempt's failure.
        GlobalState.clearError()

        // After a one-second delay on the button's handler, the account is published and the
        // connection restarted; if the fragment was detached in the meantime, nothing happens.
        loginButton.postDelayed({
            if (!isAdded) return@postDelayed

            android.util.Log.d(TAG, "1000ms delay passed - attempting WebSocket connection")

            GlobalState.loginAccount = account

            try {
                android.util.Log.d(TAG, "Initiating WebSocket connection for account: $login on broker: ${selectedBroker!!.name}")
                android.util.Log.d(TAG, "Server: ${selectedServer!!.host}:${selectedServer!!.port}")

                // The account is switched in GlobalState before WebSocketManager restarts with it;
                // account was assigned before this block was posted.
                GlobalState.switchAccount(account!!)
                WebSocketManager.restartWithNewAccount(account!!)

                android.util.Log.d(TAG, "   WebSocket.connect() called successfully")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Failed to connect WebSocket: ${e.message}", e)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.websocket_connection_failed, e.message ?: "Unknown error"),
                    Toast.LENGTH_SHORT
                ).show()
                // A synchronous failure to start resets the progress flag, the loading flag and
                // the button so the user can retry.
                isLoginInProgress = false
                GlobalState.setLoading(false)
                loginButton.isEnabled = true
                loginButton.alpha = 1.0f
                loginButton.text = getString(R.string.login_button)
            }
        }, 1000)

        // Logged as soon as the connect is scheduled, before the delayed block runs.
        android.util.Log.d(TAG, "Login initiated for account: $login on broker: ${selectedBroker!!.name}")
    }

    private fun navigateToRegisterDemo() {
        try {
            val navController = Navigation.findNavController(requireView())
            // Pass the selected broker to the next screen if possible
            val brokerId = selectedBroker?.id
            if (brokerId != null) {
                // The id is stored on this entry's saved state, where the next screen can read it
                // through its previous back-stack entry. Its own key, since this screen's observer
                // of "selected_broker_id" removes that key at once.
                navController.currentBackStackEntry?.savedStateHandle?.set("demo_broker_id", brokerId)
            }
            // A failed navigation is caught, logged and shown as a toast instead of leaving the
            // screen.
            navController.navigate(R.id.action_login_to_register_demo)
            android.util.Log.d(TAG, "Navigated to register demo screen")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to navigate to register demo", e)
            Toast.makeText(requireContext(), getString(R.string.failed_to_open_register_demo), Toast.LENGTH_SHORT).show()
        }
    }

    private fun observeUiState() {
        // While loading, the button shows the logging-in state. Otherwise it is revalidated only
        // when no login is running. During a login, a non-empty errorMessage or a connectionStatus
        // of "error" (any case) ends the attempt through handleLoginFailure.
        GlobalState.uiState.observe(viewLifecycleOwner) { globalUiState ->
            if (!isAdded || view == null) return@observe

            try {
                if (globalUiState.isLoading) {
                    loginButton.isEnabled = false
                    loginButton.alpha = 0.5f
                    loginButton.text = getString(R.string.logging_in_button)
                } else if (!isLoginInProgress) {
                    // Only update button state if not in login process
                    // During login process, the button state is managed by connection events
                    validateAndUpdateLoginButton()
                }

                if (isLoginInProgress) {
                    if ((globalUiState.errorMessage != null && globalUiState.errorMessage.isNotEmpty()) ||
                        globalUiState.connectionStatus.equals("error", ignoreCase = true)) {
                        handleLoginFailure(globalUiState.errorMessage)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error updating UI from state", e)
            }
        }
    }

    /**
     * Socket authenticated successfully.
     * 
     * Navigation to home does not happen here; it waits for onConnectionChanged(true).
     * Only the account info is saved.
     */
    override fun onLoginSuccess(account: Account) {
        // Posted to the view's thread; if the view is gone no save happens, and a null account
        // field skips the save.
        view?.post {
            if (!isAdded || view == null) return@post
            Log.d(TAG, "authenticated; waiting for the session to become connected")
            runCatching {
                prefs.saveAccountInfo(this.account ?: return@runCatching)
            }.onFailure { Log.e(TAG, "failed to save account info", it) }
        }
    }

    /**
     * Session connection status changed - this is the navigation trigger.
     * 
     * Navigates to home only when connected while a login is in progress.
     */
    override fun onConnectionChanged(connected: Boolean) {
        // Disconnect events are ignored here.
        if (!connected) return
        
        view?.post {
            if (!isAdded || view == null) return@post

            // Guard against double-navigation
            if (!isLoginInProgress) {
                return@post
            }

            Log.d(TAG, "session connected - navigating to home")
            // Cleared before navigating, so a repeated connected event returns at the guard above.
            isLoginInProgress = false

            try {
                val navController = Navigation.findNavController(requireView())
                // Only navigate if we're still on login screen
                val currentDest = navController.currentDestination
                // Navigates only while login is still the current destination, so a late event
                // after leaving does not navigate again.
                if (currentDest?.id == R.id.loginFragment) {
                    navController.navigate(R.id.action_login_to_home)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Navigation failed after successful login", e)
            }
        }
    }

    override fun onLoginFailure(reason: String) {
        // Posted to the view's thread; with no view the failure is dropped and isLoginInProgress
        // stays set.
        view?.post { handleLoginFailure(reason) }
    }

    /**
     * Reached from both onLoginFailure and the uiState observer. The isLoginInProgress guard lets
     * only the first report of an attempt act. A null or empty error shows no toast but still
     * resets the button.
     */
    private fun handleLoginFailure(error: String?) {
        if (!isAdded || view == null) return
        if (!isLoginInProgress) return

        try {
            if (error != null && error.isNotEmpty()) {
                android.util.Log.d(TAG, "Login error detected: $error")

                var userFriendlyMessage = error

                val ipPattern = "\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b".toRegex()
                if (ipPattern.containsMatchIn(error)) {
                    userFriendlyMessage = "Communication error"
                }

                Toast.makeText(
                    requireContext(),
                    getString(R.string.login_failed, userFriendlyMessage),
                    Toast.LENGTH_LONG
                ).show()
            }

            isLoginInProgress = false
            loginButton.isEnabled = true
            loginButton.alpha = 1.0f
            loginButton.text = getString(R.string.login_button)

            // Clears the error once the attempt has ended, leaving no error in GlobalState for the
            // next attempt.
            GlobalState.clearError() 
        } catch (e: Exception) {
            Log.e(TAG, "Error handling login failure", e)
        }
    }

    private fun updateBrokerLogo() {
        if (selectedBroker == null) return

        // The callback thread is not fixed here, so display is moved to the UI thread. It shows
        // the broker selected at display time, which may differ from the one requested.
        brokerApiClient.loadBrokerLogo(selectedBroker?.id) {
            try {
                if (isAdded) {
                    requireActivity().runOnUiThread { displayBrokerLogo() }
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error displaying broker logo: ${e.message}", e)
            }
        }
    }

    private fun displayBrokerLogo() {
        try {
            val brokerId = selectedBroker?.id
            // A missing cached bitmap gives null, which clears the image view.
            val logoBitmap = if (brokerId != null) GlobalState.savedLogos[brokerId] else null
            loginLogo.setImageBitmap(logoBitmap)
        } catch (e: Exception) {
            requireActivity().runOnUiThread {
                loginLogo.setImageResource(R.drawable.ic_logo_placeholder)
            }
        }
    }

    private fun updateBrokerTitle() {
        // The title and status change only for a non-empty broker name; otherwise the previous
        // text stays.
        if (selectedBroker != null && selectedBroker!!.name != null && selectedBroker!!.name!!.length > 0) {
            loginBrokerTitle.setText(selectedBroker!!.name)
            loginBrokerStatus.setText(R.string.server_selected)
        }
    }

    companion object {
        /**
         * Log tag for this screen; one selection log in updateBrokerSpinner uses "Trader" instead.
         */
        private const val TAG = "AlphaaX.LoginFragment"
    }
}
