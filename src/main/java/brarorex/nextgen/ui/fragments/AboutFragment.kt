/*
 * Builds an About screen from the shared GlobalState. It shows the app version from the host
 * activity, the broker logo fetched through BrokerApiClient, a demo or live badge, the connection
 * state, and the server and login. Tapping the broker row opens the broker info screen for the
 * current broker, and either EULA control opens the EULA URL in an outside app. Each resume
 * records this screen as the last shown fragment in PreferencesManager.
 */
package brarorex.nextgen.ui.fragments

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.PreferencesManager

class AboutFragment : Fragment() {

    companion object {
        private const val TAG = "AboutFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val logoView = view.findViewById<ImageView>(R.id.about_broker_logo)
        val versionView = view.findViewById<TextView>(R.id.about_version)
        val brokerNameView = view.findViewById<TextView>(R.id.about_broker_name)
        val badgeView = view.findViewById<TextView>(R.id.about_account_type_badge)
        val connectionIcon = view.findViewById<ImageView>(R.id.about_connection_icon)
        val connectionStatus = view.findViewById<TextView>(R.id.about_connection_status)
        val serverAccountView = view.findViewById<TextView>(R.id.about_server_account)
        val brokerRow = view.findViewById<LinearLayout>(R.id.about_broker_row)
        val eulaRow = view.findViewById<LinearLayout>(R.id.about_eula_row)
        val eulaLink = view.findViewById<TextView>(R.id.about_eula_link)
        val backButton = view.findViewById<Button>(R.id.about_back_button)
        // Each binder reads GlobalState once, so the screen shows a snapshot taken at view
        // creation and does not refresh while open.
        loadVersionText(versionView)
        loadBrokerLogo(logoView)
        bindAccountInfo(brokerNameView, badgeView, connectionIcon, connectionStatus, serverAccountView)
        brokerRow.setOnClickListener { openBrokerInfo() }
        eulaRow.setOnClickListener { openEula() }
        eulaLink.setOnClickListener { openEula() }
        backButton.setOnClickListener { requireActivity().onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only the first, so returning to this screen from the
        // broker info screen or the browser records it again.
        PreferencesManager.getInstance().setLastFragment(R.id.aboutFragment)
    }

    private fun loadVersionText(textView: TextView) {
        // The label and version are joined with one space, so a label "Version" and a version
        // "1.2.3" would show "Version 1.2.3".
        val version = (activity as MainActivity).getCurrentAppVersion()
        textView.text = getString(R.string.app_version) + " " + version
    }

    private fun loadBrokerLogo(logoView: ImageView) {
        try {
            // With no account or no broker it returns before any request, leaving whatever image
            // the layout defines.
            val account = GlobalState.currentAccount ?: return
            val broker = account.broker ?: return
            val brokerId = broker.id
            // The callback ignores any argument and reads the bitmap from GlobalState.savedLogos
            // by broker id, falling back to the placeholder when nothing is stored there.
            BrokerApiClient.getInstance().loadBrokerLogo(brokerId) {
                val bitmap = GlobalState.savedLogos[broker.id]
                // A recycled bitmap cannot be drawn, so it is treated the same as a missing one.
                if (bitmap != null && !bitmap.isRecycled) {
                    logoView.setImageBitmap(bitmap)
                } else {
                    logoView.setImageResource(R.drawable.ic_logo_placeholder)
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, and the logo view is left unchanged.
            Log.e(TAG, "Error in loadBrokerLogo: " + e.message, e)
        }
    }

    private fun bindAccountInfo(
        brokerNameView: TextView,
        badgeView: TextView,
        connectionIcon: ImageView,
        connectionStatus: TextView,
        serverAccountView: TextView
    ) {
        val account = GlobalState.currentAccount
        val ctx = requireContext()
        // A missing account or a missing broker both show the unknown_broker text.
        val brokerName = account?.broker?.name ?: getString(R.string.unknown_broker)
        brokerNameView.text = brokerName

        // Comparing with true treats a null account or a null flag as not demo, so with no account
        // the badge reads live.
        if (account?.isDemoAccount == true) {
            badgeView.text = getString(R.string.about_demo)
            badgeView.setTextColor(ContextCompat.getColor(ctx, R.color.about_demo_text))
            badgeView.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.about_demo_bg))
        } else {
            badgeView.text = getString(R.string.about_live)
            badgeView.setTextColor(ContextCompat.getColor(ctx, R.color.about_live_text))
            badgeView.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.about_live_bg))
        }

        // The icon is removed with GONE rather than hidden, so it takes no space when
        // disconnected.
        if (GlobalState.connected) {
            connectionIcon.visibility = View.VISIBLE
            connectionStatus.text = getString(R.string.connected_status)
            connectionStatus.setTextColor(ContextCompat.getColor(ctx, R.color.about_live_text))
        } else {
            connectionIcon.visibility = View.GONE
            connectionStatus.text = getString(R.string.account_disconnected)
            connectionStatus.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
        }

        // A missing server shows "-" in place of the name, and a missing login shows "-" in place
        // of the number. With no account this gives "-" for both.
        val serverName = account?.server?.name ?: "-"
        val login = account?.login?.toString() ?: "-"
        serverAccountView.text = getString(R.string.about_server_account, serverName, login)
    }

    private fun openBrokerInfo() {
        // With no account or broker the tap does nothing and leaves no log.
        val account = GlobalState.currentAccount ?: return
        val broker = account.broker ?: return
        try {
            val args = Bundle()
            // The destination receives the broker id under the "broker_id" key.
            args.putString("broker_id", broker.id)
            findNavController().navigate(R.id.brokerInfoFragment, args)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening broker info: " + e.message, e)
        }
    }

    private fun openEula() {
        try {
            val url = getString(R.string.about_eula_url)
            // ACTION_VIEW hands the URL to any app that can open it. If none can, startActivity
            // throws, and the catch below only logs it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening EULA link: " + e.message, e)
        }
    }
}
