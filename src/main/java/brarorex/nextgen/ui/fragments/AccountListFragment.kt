/*
 * Lists the saved accounts from GlobalState in a RecyclerView. Tapping a row switches the active
 * account, restarts the WebSocket for it and navigates to the home graph. The delete control
 * refuses to delete the active account. For any other account it asks for confirmation, removes it
 * from GlobalState and resubmits the saved list to the adapter. The add button navigates to the
 * auth screen.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.DataDomain
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.AccountListAdapter

class AccountListFragment : Fragment() {
    private lateinit var btnBack: ImageButton
    private lateinit var loginListRecyclerView: RecyclerView
    private lateinit var addLoginButton: ImageButton

    private var lastAccounts: List<Account> = ArrayList()

    /**
     * Built in setupRecyclerView, which onViewCreated runs before any listener can fire, so
     * updateLoginList can use it.
     */
    private lateinit var loginAdapter: AccountListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_account_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews(view)
        setupRecyclerView()
        setupListeners()
    }

    private fun initializeViews(view: View) {
        btnBack = view.findViewById(R.id.btn_back)
        loginListRecyclerView = view.findViewById(R.id.login_list_recycler)
        addLoginButton = view.findViewById(R.id.btn_add_login)
    }

    private fun setupRecyclerView() {
        loginListRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        
        // Create adapter with click and delete listeners
        loginAdapter = AccountListAdapter(
            GlobalState.savedAccounts,
            { account -> selectAccount(account) },
            { account -> deleteAccount(account) }
        )
        loginListRecyclerView.adapter = loginAdapter
        
        // Disable change animations
        val animator = loginListRecyclerView.itemAnimator
        // Turning off change animations stops the default cross-fade when a row is rebound after
        // the list is resubmitted.
        if (animator is DefaultItemAnimator) {
            animator.supportsChangeAnimations = false
        }
        
        // Initialize lastAccounts with current data
        lastAccounts = GlobalState.savedAccounts
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            requireActivity().onBackPressed()
        }

        addLoginButton.setOnClickListener {
            // The add button leaves the list through the action_account_to_auth navigation action.
            findNavController().navigate(R.id.action_account_to_auth)
        }
    }

    private fun updateLoginList() {
        // Simple update - just submit the current list
        view?.post {
            loginAdapter.submitList(GlobalState.savedAccounts)
        }
    }

    private fun selectAccount(account: Account) {
        Log.d(TAG, "selectAccount()")
        try {
            Log.d(TAG, "Account selected: ${account.login} on ${account.server?.name}")
            
            // The switch, the change mark and the socket restart all run before navigation. If any
            // of them throws, navigation is skipped and a toast is shown instead.
            GlobalState.switchAccount(account)
            GlobalState.markChanged(DataDomain.ACCOUNT)
            WebSocketManager.restartWithNewAccount(account)

            findNavController().navigate(R.id.home_graph)

        } catch (e: Exception) {
            Log.e(TAG, "Error selecting login: " + e.message, e)
            Toast.makeText(requireContext(), getString(R.string.error_selecting_login), Toast.LENGTH_SHORT).show()
        }
    }

    private fun deleteAccount(account: Account) {
        // Check if trying to delete the currently active login
        if (GlobalState.currentAccount?.login == account.login
            && GlobalState.currentAccount?.server?.host == account.server?.host
            && GlobalState.currentAccount?.server?.port == account.server?.port) {
            Toast.makeText(requireContext(), getString(R.string.cannot_delete_current_account), Toast.LENGTH_SHORT).show()
            return
        }

        confirmAndDeleteLogin(account)
    }

    private fun confirmAndDeleteLogin(account: Account) {
        val builder = AlertDialog.Builder(requireContext(), R.style.AppAlertDialog)
        builder.setTitle(getString(R.string.delete_login_title))
        // Missing values still fill the message: a null login shows as 0 and a null name shows as
        // "No Name".
        builder.setMessage(getString(R.string.delete_login_confirm, account.login ?: 0L, account.name ?: "No Name"))
        
        builder.setPositiveButton(getString(R.string.delete_button)) { di, which ->
            try {
                // A null login skips removal, the toast and the refresh. The dialog is still
                // dismissed below.
                account.login?.let {
                    GlobalState.removeLogin(account)
                    Toast.makeText(requireContext(), getString(R.string.login_deleted, account.login ?: 0L), Toast.LENGTH_SHORT).show()
                    Log.d(TAG, "Login deleted: ${account.login}")
                    updateLoginList()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting login: " + e.message, e)
                Toast.makeText(requireContext(), getString(R.string.error_deleting_login), Toast.LENGTH_SHORT).show()
            }
            // This dismiss runs after the try block, so the dialog closes on success, on failure
            // and when nothing was removed.
            di.dismiss()
        }
        
        builder.setNegativeButton(getString(R.string.cancel_button)) { di, which -> di.dismiss() }
        builder.show()
    }

    companion object {
        private const val TAG = "AccountListFragment"
        private var isFirst = true
    }
}
