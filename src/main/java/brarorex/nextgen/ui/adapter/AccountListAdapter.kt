/*
 * Shows saved accounts in a RecyclerView, one row per Account, with name, login, server and a
 * broker logo. submitList swaps the whole backing list and redraws it. Each row's bind fills its
 * text, requests the logo through BrokerApiClient and reads the result from
 * GlobalState.savedLogos. It also wires the row and its remove icon to the two callbacks given to
 * the constructor.
 */
package brarorex.nextgen.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.states.GlobalState

class AccountListAdapter(
    private var accounts: List<Account>,
    private val onSelectClick: (Account) -> Unit = {},
    private val onDeleteClick: (Account) -> Unit = {}
) : RecyclerView.Adapter<AccountListAdapter.LoginViewHolder>() {


    // Ids come from the login when there is one, else from the position: login 12345 gives id
    // 12345, and a null login at position 3 gives id 3.
    override fun getItemId(position: Int): Long {
        // Use account.login if it uniquely identifies the item
        return accounts[position].login?.toLong() ?: position.toLong()
    }

    init {
        // This runs in init because RecyclerView rejects a change to stable ids once the adapter
        // has observers, which it gets when it is attached.
        setHasStableIds(true)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newAccounts: List<Account>) {
        accounts = newAccounts
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoginViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_login_list, parent, false)
        return LoginViewHolder(v)
    }

    override fun onBindViewHolder(holder: LoginViewHolder, position: Int) {
        holder.bind(accounts[position])
    }

    override fun getItemCount(): Int = accounts.size

    inner class LoginViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val brokerLogo: ImageView = itemView.findViewById(R.id.login_broker_logo)
        private val clientNameView: TextView = itemView.findViewById(R.id.login_client_name)
        private val subtitleView: TextView = itemView.findViewById(R.id.login_subtitle)
        private val removeIcon: ImageView = itemView.findViewById(R.id.login_remove)
        private val rowRoot: View = itemView.findViewById(R.id.login_row_root)

        /**
         * Missing fields fall back to placeholders, so a null login and a null server give "AC N/A
         * -  Unknown". Listeners are set again on each bind, so a recycled row reports the account
         * it shows now.
         */
        fun bind(account: Account) {
            clientNameView.text = account.name ?: "No Name"
            val serverName = account.server?.name ?: "Unknown"
            val login = account.login?.toString() ?: "N/A"
            subtitleView.text = "AC $login  -  $serverName"

            // The logo is read from GlobalState.savedLogos inside the callback and posted to the
            // view's UI thread, whichever thread the callback runs on. A row rebound to another
            // broker meanwhile keeps the logo of its new account.
            brokerLogo.tag = account.broker?.id
            BrokerApiClient.getInstance().loadBrokerLogo(account.broker?.id) {
                val bmp = GlobalState.savedLogos[account.broker?.id]
                brokerLogo.post {
                    if (brokerLogo.tag != account.broker?.id) return@post
                    if (bmp != null && !bmp.isRecycled) {
                        brokerLogo.setImageBitmap(bmp)
                    } else {
                        brokerLogo.setImageResource(R.drawable.ic_logo_placeholder)
                    }
                }
            }

            // Clicking row selects account
            rowRoot.setOnClickListener { onSelectClick(account) }

            // Clicking remove icon reports the account for deletion
            removeIcon.setOnClickListener { onDeleteClick(account) }
        }
    }
}
