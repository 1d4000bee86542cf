/*
 * Opens a demo account and logs in with it. When the view is created, it reads the broker id left
 * by the previous screen, loads the brokers and picks a broker and its first server. Create checks
 * the form, asks AccountApiClient for a demo account on that server's host, and on success builds
 * an Account and shows its login and both passwords. Login switches GlobalState to the new account
 * and restarts the WebSocket session. Registered as the protocol listener only while resumed, it
 * opens home when the session connects or re-enables login when it fails, but only while its own
 * login is in progress.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.network.AccountApiClient
import brarorex.nextgen.network.ProtocolListener
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.network.models.response.AccountCreateResponse
import brarorex.nextgen.states.GlobalState

/**
 * Opens a demo account on the server of the broker chosen on the login screen (the first broker
 * when none was passed), shows its login and passwords, and logs in with them.
 */
class OpenDemoFragment : Fragment(), ProtocolListener {

    // UI Elements
    private lateinit var serverText: TextView
    /**
     * The form and result panes swap when an account is created.
     */
    private lateinit var form: View
    private lateinit var emailInput: EditText
    private lateinit var firstNameInput: EditText
    private lateinit var lastNameInput: EditText
    private lateinit var phoneInput: EditText
    private lateinit var leverageInput: EditText
    private lateinit var depositInput: EditText
    private lateinit var createButton: Button
    private lateinit var result: View
    private lateinit var resultLogin: TextView
    private lateinit var resultMasterPassword: TextView
    private lateinit var resultInvestorPassword: TextView
    private lateinit var loginButton: Button

    // State
    private var brokerId: String? = null
    /**
     * Chosen in selectBroker. The broker goes into the created Account, and the server gives the
     * host for the creation request.
     */
    private var selectedBroker: Broker? = null
    private var selectedServer: Server? = null
    /**
     * Kept on the fragment, so the result is shown again when the view is recreated.
     */
    private var createdAccount: Account? = null
    private var investorPassword: String? = null
    /**
     * Set by the login button. The connection and failure callbacks act only while it is true, so
     * events from other sessions are ignored.
     */
    private var isLoginInProgress = false

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, as on the login screen.
        WebSocketManager.getInstance().setProtocolListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Cleared on pause, so a hidden screen receives no further connection or login events.
        WebSocketManager.getInstance().setProtocolListener(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_open_demo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        serverText = view.findViewById(R.id.open_demo_server)
        form = view.findViewById(R.id.open_demo_form)
        emailInput = view.findViewById(R.id.open_demo_email)
        firstNameInput = view.findViewById(R.id.open_demo_first_name)
        lastNameInput = view.findViewById(R.id.open_demo_last_name)
        phoneInput = view.findViewById(R.id.open_demo_phone)
        leverageInput = view.findViewById(R.id.open_demo_leverage)
        depositInput = view.findViewById(R.id.open_demo_deposit)
        createButton = view.findViewById(R.id.open_demo_create_button)
        result = view.findViewById(R.id.open_demo_result)
        resultLogin = view.findViewById(R.id.open_demo_result_login)
        resultMasterPassword = view.findViewById(R.id.open_demo_result_master_password)
        resultInvestorPassword = view.findViewById(R.id.open_demo_result_investor_password)
        loginButton = view.findViewById(R.id.open_demo_login_button)

        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
        createButton.setOnClickListener { createAccount() }
        loginButton.setOnClickListener { loginWithCreatedAccount() }

        // The login screen leaves its broker's id on its own saved state before coming here.
        brokerId = findNavController().previousBackStackEntry?.savedStateHandle?.get<String>("demo_broker_id")

        // After the view is recreated, an account created earlier replaces the form with its
        // result.
        createdAccount?.let { showCreatedAccount(it) }
        loadBrokers(TAG) { selectBroker(it) }
    }

    /** The broker passed by the login screen, else the first one, and its first server. */
    private fun selectBroker(brokers: List<Broker>) {
        // With no id passed, or an unknown one, the first broker is used. With an empty list,
        // broker and server stay null and the screen shows that there is no server.
        selectedBroker = brokers.find { it.id == brokerId } ?: brokers.firstOrNull()
        selectedServer = selectedBroker?.servers?.firstOrNull()
        val server = selectedServer
        // The text names the broker and server; missing names become empty strings.
        serverText.text = if (server != null) {
            getString(R.string.open_demo_server, selectedBroker?.name ?: "", server.name ?: "")
        } else {
            getString(R.string.open_demo_no_server)
        }
    }

    private fun createAccount() {
        val email = emailInput.text.toString().trim()
        val firstName = firstNameInput.text.toString().trim()
        val lastName = lastNameInput.text.toString().trim()
        val phone = phoneInput.text.toString().trim()
        val leverageText = leverageInput.text.toString().trim()
        val depositText = depositInput.text.toString().trim()

        // Rules are checked in order, and only the first failure is shown. Leverage and deposit
        // must be whole numbers above 0, so "0" or "1.5" is refused.
        val error = when {
            listOf(email, firstName, lastName, phone, leverageText, depositText).any { it.isEmpty() } ->
                R.string.open_demo_fill_all_fields
            !AccountApiClient.isValidEmail(email) -> R.string.open_demo_invalid_email
            !AccountApiClient.isValidPhone(phone) -> R.string.open_demo_invalid_phone
            (leverageText.toIntOrNull() ?: 0) <= 0 || (depositText.toIntOrNull() ?: 0) <= 0 ->
                R.string.open_demo_invalid_number
            // Checked last, so form errors are reported before a missing server.
            selectedServer?.host.isNullOrEmpty() -> R.string.open_demo_no_server
            else -> null
        }
        if (error != null) {
            Toast.makeText(requireContext(), getString(error), Toast.LENGTH_SHORT).show()
            return
        }

        val broker = selectedBroker
        // Cannot be null here, because a null server also has a null host and is stopped by the
        // check above.
        val server = selectedServer!!
        // The button stays disabled after a success; only a failure turns it back on.
        createButton.isEnabled = false
        createButton.text = getString(R.string.open_demo_creating)

        // toInt cannot throw here, because both values already passed toIntOrNull with a result
        // above 0.
        AccountApiClient.getInstance().createDemoAccount(
            email, firstName, lastName, phone,
            leverageText.toInt(), depositText.toInt(),
            server.host!!,
            object : AccountApiClient.AccountCreationCallback {
                // The callback is given both passwords; the master password becomes the account's
                // login password.
                override fun onAccountCreated(account: AccountCreateResponse, masterPassword: String, investorPassword: String) {
                    // Built as the login screen builds its account: login, password, broker, server.
                    val created = Account().apply {
                        this.login = account.login
                        this.password = masterPassword
                        this.broker = broker
                        this.server = server
                    }
                    // A result that arrives after the fragment is detached is dropped.
                    if (!isAdded) return
                    createdAccount = created
                    // Qualified because the callback parameter of the same name hides the field.
                    this@OpenDemoFragment.investorPassword = investorPassword
                    showCreatedAccount(created)
                }

                override fun onAccountCreationFailed(e: Exception) {
                    if (!isAdded) return
                    // Re-enabled so the user can retry with the same form.
                    createButton.isEnabled = true
                    createButton.text = getString(R.string.open_demo_create_button)
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.open_demo_failed, e.message ?: "Unknown error"),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )
    }

    private fun showCreatedAccount(account: Account) {
        form.visibility = View.GONE
        result.visibility = View.VISIBLE
        // A missing login is shown as 0; missing passwords show as empty strings.
        resultLogin.text = getString(R.string.open_demo_login, account.login ?: 0L)
        resultMasterPassword.text = getString(R.string.open_demo_master_password, account.password ?: "")
        resultInvestorPassword.text = getString(R.string.open_demo_investor_password, investorPassword ?: "")
    }

    private fun loginWithCreatedAccount() {
        val account = createdAccount ?: return
        // Disabled until the login fails.
        loginButton.isEnabled = false
        isLoginInProgress = true
        try {
            // GlobalState is switched before the session restarts; restartWithNewAccount
            // disconnects and then connects with this account.
            GlobalState.switchAccount(account)
            WebSocketManager.restartWithNewAccount(account)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to connect WebSocket: ${e.message}", e)
            // A thrown error takes the same path as a server refusal, so the button is enabled
            // again.
            onLoginFailure(e.message ?: "Unknown error")
        }
    }

    /** As on the login screen, home is opened once the session is connected. */
    override fun onConnectionChanged(connected: Boolean) {
        // A disconnect does nothing on this screen.
        if (!connected) return
        // The callback may come from a socket thread. The work is posted to the view, and nothing
        // happens if the view is already gone.
        view?.post {
            if (!isAdded || !isLoginInProgress) return@post
            isLoginInProgress = false
            val navController = findNavController()
            // Navigates only from this screen, so a second connected event or a screen change does
            // not navigate again.
            if (navController.currentDestination?.id == R.id.openDemoFragment) {
                navController.navigate(R.id.action_open_demo_to_home)
            }
        }
    }

    /**
     * The reason may come from WebSocketManager, GlobalState or a thrown error.
     */
    override fun onLoginFailure(reason: String) {
        view?.post {
            // A failure is shown only for a login started here; after it, the button can be used
            // again.
            if (!isAdded || !isLoginInProgress) return@post
            isLoginInProgress = false
            loginButton.isEnabled = true
            Toast.makeText(requireContext(), getString(R.string.login_failed, reason), Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "OpenDemoFragment"
    }
}
