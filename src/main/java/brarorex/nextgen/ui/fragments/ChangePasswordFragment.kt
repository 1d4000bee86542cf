/*
 * Shows a form for changing an account's master or investor password and sends the change over the
 * shared WebSocket connection. When the view is created, the account's broker, server and investor
 * flag are read from GlobalState, and the spinner sets which password type the request targets.
 * Each text change recomputes a validity check that dims or brightens the submit button, and
 * submitting repeats the same checks before a request is sent. The reply arrives through the
 * ProtocolListener callback, which this fragment receives only between onResume and onPause. A
 * reported success also updates the stored password and, on pause, makes the session reconnect.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.network.AccountApiClient
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.network.ProtocolListener
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState

class ChangePasswordFragment : Fragment(), ProtocolListener {
    
    private var accountApiClient: AccountApiClient? = null
    private var broker: Broker? = null
    private var server: Server? = null
    /**
     * Copied from the current account, and it blocks every submission: the button stays dimmed,
     * the warning is shown, and handlePasswordChange stops before any request.
     */
    private var isInvestor = false
    private var accountLogin: Long = 0

    // UI Elements
    private lateinit var brokerLogo: ImageView
    private lateinit var serverName: TextView
    private lateinit var investorWarning: TextView
    private lateinit var passwordTypeSpinner: Spinner
    private lateinit var currentPassword: EditText
    private lateinit var newPassword: EditText
    private lateinit var confirmPassword: EditText
    private lateinit var submitButton: Button
    private lateinit var backButton: ImageButton
    private lateinit var statusMessage: TextView
    
    // State
    private var passwordType: String = "master_password"
    /**
     * These three hold the trimmed input captured when submit is pressed. newPass is read again
     * when the reply arrives, so edits made after submitting do not change what is stored.
     */
    private var current: String = ""
    private var newPass: String = ""
    private var confirm: String = ""
    private var updateResult: Boolean = false

    /**
     * Set only by a successful reply, and read in onPause to decide whether the socket must
     * reconnect.
     */
    private var passwordChanged = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Initialize UI elements
        brokerLogo = view.findViewById(R.id.broker_logo)
        serverName = view.findViewById(R.id.server_name)
        investorWarning = view.findViewById(R.id.investor_warning)
        passwordTypeSpinner = view.findViewById(R.id.password_type_spinner)
        currentPassword = view.findViewById(R.id.current_password)
        newPassword = view.findViewById(R.id.new_password)
        confirmPassword = view.findViewById(R.id.confirm_password)
        submitButton = view.findViewById(R.id.btn_submit)
        backButton = view.findViewById(R.id.btn_back)
        statusMessage = view.findViewById(R.id.status_message)
        
        // Initialize AccountApiClient
        accountApiClient = AccountApiClient.getInstance()
        
        // Load account info from global state
        loadAccountInfo()
        
        // Setup UI
        setupPasswordTypeSpinner()
        setupListeners()
    }
    
    /**
     * Registering here, paired with clearing in onPause, means only a resumed fragment receives
     * password replies.
     */
    override fun onResume() {
        super.onResume()
        // Always re-register as protocol listener
        WebSocketManager.getInstance().setProtocolListener(this)
    }
    
    /**
     * Clearing the listener keeps password replies from reaching a paused fragment. The socket is
     * dropped only after a reported success, never on a failed or pending change, and the session
     * logs in again with the account's current password.
     */
    override fun onPause() {
        super.onPause()
        WebSocketManager.getInstance().setProtocolListener(null)
        if (passwordChanged) {
            WebSocketManager.getInstance().disconnect()
            WebSocketManager.getInstance().ensureConnected()
        }
    }
    
    /**
     * The try/catch only logs failures. A missing account leaves the broker, server and investor
     * flag at their defaults, so the form then behaves as a non-investor form.
     */
    private fun loadAccountInfo() {
        try {
            val account = GlobalState.currentAccount
            if (account != null) {
                broker = account.broker
                server = account.server
                isInvestor = account.isInvestor
                // A null login is stored as 0.
                accountLogin = account.login ?: 0L
                
                // Load broker logo via BrokerApiClient
                if (broker?.id != null) {
                    // The callback reads the bitmap from GlobalState.savedLogos rather than
                    // getting it passed in, and falls back to the placeholder if no logo was
                    // cached or the bitmap was already recycled.
                    BrokerApiClient.getInstance().loadBrokerLogo(broker!!.id) {
                        val logo = broker?.id?.let { GlobalState.savedLogos[it] }
                        if (logo != null && !logo.isRecycled) {
                            brokerLogo.setImageBitmap(logo)
                        } else {
                            brokerLogo.setImageResource(R.drawable.ic_logo_placeholder)
                        }
                    }
                }
                
                server?.name?.let { serverName.text = it }
                
                // Show investor warning if needed
                if (isInvestor) {
                    investorWarning.visibility = View.VISIBLE
                }
                
                Log.d(TAG, "Account info loaded: broker=${broker?.name}, server=${server?.name}, isInvestor=$isInvestor")
            } else {
                Log.w(TAG, "No account found in state store")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading account info: ${e.message}", e)
        }
    }
    
    /**
     * The order of the options matters: onItemSelected maps position 0 to the master password and
     * any other position to the investor password, so adding or reordering entries changes that
     * mapping.
     */
    private fun setupPasswordTypeSpinner() {
        val options = arrayOf(
            getString(R.string.master_password),
            getString(R.string.investor_password)
        )
        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_layout, options)
        adapter.setDropDownViewResource(R.layout.spinner_layout)
        passwordTypeSpinner.adapter = adapter
        passwordTypeSpinner.setSelection(0) // Default to master password
        
        passwordTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    // Master password
                    passwordType = "master_password"
                    currentPassword.hint = getString(R.string.current_master_password_hint)
                } else {
                    // Investor password
                    passwordType = "investor_password"
                    currentPassword.hint = getString(R.string.current_investor_password_hint)
                }
                Log.d(TAG, "Password type changed to: $passwordType")
            }
            
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }
    
    private fun setupListeners() {
        // A click is handled only while updateResult is false. The button's dimmed look does not
        // block clicks, so handlePasswordChange must validate again itself.
        submitButton.setOnClickListener {
            if (!updateResult) {
                handlePasswordChange()
            }
        }
        
        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }
        
        // Add text change listeners to update the button state
        currentPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateButtonState()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        
        newPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateButtonState()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        
        confirmPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateButtonState()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        
        // Run once after wiring so the button starts dimmed, because the fields are empty.
        updateButtonState()
    }
    
    /**
     * Only the opacity changes here, as a visual hint. Full opacity requires a valid form, a
     * non-investor account and updateResult being false; otherwise the alpha is 0.5.
     */
    private fun updateButtonState() {
        val isValid = isFormValid()
        
        if (isValid && !isInvestor && !updateResult) {
            submitButton.alpha = 1f
        } else {
            submitButton.alpha = 0.5f
        }
    }
    
    /**
     * The values are compared after trimming. For example, current "abc", new " xyz" and confirm
     * "xyz " count as valid because both trim to "xyz". A new password of "abc" is rejected
     * because it equals the current one.
     */
    private fun isFormValid(): Boolean {
        val currentPass = currentPassword.text.toString().trim()
        val newPass = newPassword.text.toString().trim()
        val confirmPass = confirmPassword.text.toString().trim()
        
        return currentPass.isNotEmpty() && 
               newPass.isNotEmpty() && 
               confirmPass.isNotEmpty() &&
               newPass == confirmPass &&
               newPass != currentPass
    }
    
    private fun handlePasswordChange() {
        current = currentPassword.text.toString().trim()
        newPass = newPassword.text.toString().trim()
        confirm = confirmPassword.text.toString().trim()
        
        // Investor (read-only) accounts cannot change passwords
        if (isInvestor) {
            showStatusMessage(getString(R.string.investor_mode_error), false)
            submitButton.isEnabled = false
            return
        }
        
        // Validate fields
        if (current.isEmpty() || newPass.isEmpty() || confirm.isEmpty()) {
            showStatusMessage(getString(R.string.all_fields_required), false)
            return
        }
        
        if (newPass != confirm) {
            showStatusMessage(getString(R.string.passwords_dont_match), false)
            return
        }
        
        if (newPass == current) {
            showStatusMessage(getString(R.string.new_password_same_as_current), false)
            return
        }
        
        // Disable submit button
        submitButton.isEnabled = false

        changePassword(current, newPass)
    }

    /**
     * For a master change, the new password goes as the third positional argument. For an investor
     * change, it goes through the named investorPassword argument. The login is read directly from
     * GlobalState and may be null.
     */
    private fun changePassword(currentPassword: String, newPassword: String) {
        if (passwordType == "master_password") {
            WebSocketManager.getInstance().changePassword(GlobalState.currentAccount?.login, currentPassword, newPassword)
        } else {
            WebSocketManager.getInstance().changePassword(GlobalState.currentAccount?.login, currentPassword, investorPassword = newPassword)
        }
    }
    
    private fun showStatusMessage(message: String, isSuccess: Boolean) {
        statusMessage.text = message
        statusMessage.visibility = View.VISIBLE
        // Opaque green for success and opaque red for failure, as ARGB ints.
        statusMessage.setTextColor(if (isSuccess) 0xFF00FF00.toInt() else 0xFFFF0000.toInt())
    }

    /**
     * The body is posted to the view's message queue so the UI work runs on the main thread. If
     * the view is already gone, view is null and the reply is dropped. The isAdded check covers
     * the case where the fragment is detached before the posted block runs.
     */
    override fun onPasswordChanged(success: Boolean, message: String) {
        view?.post {
            if (!isAdded) return@post
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            if (success) {
                // Update stored password; the account logs in with its master password, so a new
                // investor password does not replace it.
                if (passwordType == "master_password") GlobalState.currentAccount?.password = newPass
                // Setting this flag leads onPause to disconnect and reconnect the socket, so the
                // session uses the updated credentials.
                passwordChanged = true
            }
            submitButton.isEnabled = true
        }
    }
    
    companion object {
        /**
         * The log tag used by every Log call in the fragment.
         */
        private const val TAG = "ChangePasswordFragment"
    }
}
