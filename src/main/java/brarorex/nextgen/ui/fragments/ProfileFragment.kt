/*
 * Fills a profile screen from the account held in GlobalState and keeps the auto-login switch in
 * step with PreferencesManager. onViewCreated first looks up the views, then wires the back,
 * change-password and switch handlers, and then calls bindAccount. bindAccount writes the header
 * and the demo or live badge, fills one labelled row per field through setRow, and then starts the
 * logo load. The logo callback does not receive a bitmap: it reads the image from
 * GlobalState.savedLogos under the broker id. The lateinit view fields can be used only after
 * onViewCreated has assigned them.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.PreferencesManager

/**
 * Profile screen showing the current account's details.
 *
 * Auto-login toggle is wired to [PreferencesManager].
 */
class ProfileFragment : Fragment() {
    companion object { private const val TAG = "ProfileFragment" }

    private lateinit var prefs: PreferencesManager
    private lateinit var brokerLogo: ImageView
    private lateinit var brokerName: TextView
    private lateinit var serverName: TextView
    private lateinit var accountTypeBadge: TextView
    private lateinit var autoLoginSwitch: SwitchCompat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = PreferencesManager.getInstance()

        brokerLogo = view.findViewById(R.id.broker_logo)
        brokerName = view.findViewById(R.id.broker_name)
        serverName = view.findViewById(R.id.server_name)
        accountTypeBadge = view.findViewById(R.id.account_type_badge)
        autoLoginSwitch = view.findViewById(R.id.switch_auto_login)

        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            requireActivity().onBackPressed()
        }

        view.findViewById<Button>(R.id.btn_change_password).setOnClickListener {
            findNavController().navigate(R.id.action_profile_to_change_password)
        }

        // The saved value is applied before the listener is attached, so restoring the switch does
        // not write back through setAutoLogin.
        autoLoginSwitch.isChecked = prefs.isAutoLoginEnabled()
        autoLoginSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.setAutoLogin(isChecked)
        }

        // When there is no current account, bindAccount only logs, and the views keep the text
        // from the layout.
        bindAccount(view, GlobalState.currentAccount)
    }

    private fun bindAccount(view: View, account: Account?) {
        if (account == null) {
            Log.w(TAG, "No current account in state")
            return
        }
        // The broker name falls back to the app name when the broker or its name is null, and a
        // missing server shows empty text.
        brokerName.text = account.broker?.name ?: getString(R.string.app_name)
        serverName.text = account.server?.name ?: ""

        if (account.isDemoAccount) {
            accountTypeBadge.text = getString(R.string.account_type_demo)
            accountTypeBadge.setBackgroundResource(R.color.about_demo_bg)
            accountTypeBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.about_demo_text))
        } else {
            accountTypeBadge.text = getString(R.string.account_type_live)
            accountTypeBadge.setBackgroundResource(R.color.about_live_bg)
            accountTypeBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.about_live_text))
        }

        // Every missing field shows this one shared string. The name row tries name first, then
        // clientName.
        val unset = getString(R.string.profile_value_unset)
        setRow(view, R.id.row_login, R.string.profile_label_login, account.login?.toString() ?: unset)
        setRow(view, R.id.row_name, R.string.profile_label_name, account.name ?: account.clientName ?: unset)
        setRow(view, R.id.row_email, R.string.profile_label_email, account.email ?: unset)
        setRow(view, R.id.row_phone, R.string.profile_label_phone, account.phone ?: unset)
        setRow(view, R.id.row_country, R.string.profile_label_country, account.country ?: unset)
        setRow(view, R.id.row_currency, R.string.profile_label_currency, account.currency ?: unset)
        // A leverage of zero or less counts as unset. For example, 100 is shown as "1:100".
        setRow(view, R.id.row_leverage, R.string.profile_label_leverage,
            if (account.leverage > 0) "1:${account.leverage}" else unset)
        // The amount is printed with two decimals in the default locale. For example, 1234.5 with
        // currency USD gives "1234.50 USD", and a null currency leaves a trailing space.
        setRow(view, R.id.row_balance, R.string.profile_label_balance,
            "%.2f %s".format(account.balance, account.currency ?: ""))
        setRow(view, R.id.row_equity, R.string.profile_label_equity,
            "%.2f %s".format(account.equity, account.currency ?: ""))

        loadBrokerLogo(account)
    }

    /**
     * Each row id points to a layout holding the same two child ids. Searching inside the row
     * keeps the rows from clashing, and the label comes from a string resource.
     */
    private fun setRow(root: View, rowId: Int, labelRes: Int, value: String) {
        val row = root.findViewById<View>(rowId)
        row.findViewById<TextView>(R.id.profile_row_label).setText(labelRes)
        row.findViewById<TextView>(R.id.profile_row_value).text = value
    }

    private fun loadBrokerLogo(account: Account) {
        // Without a broker id no request is made, and the logo view keeps its layout image.
        val brokerId = account.broker?.id ?: return
        BrokerApiClient.getInstance().loadBrokerLogo(brokerId) {
            // The fragment may have been detached while the logo was loading
            if (!isAdded) return@loadBrokerLogo
            // A missing or recycled bitmap in the shared cache is replaced by the placeholder, so
            // a recycled bitmap is never given to the view.
            val bmp = GlobalState.savedLogos[brokerId]
            if (bmp != null && !bmp.isRecycled) {
                brokerLogo.setImageBitmap(bmp)
            } else {
                brokerLogo.setImageResource(R.drawable.ic_logo_placeholder)
            }
        }
    }
}
