/*
 * Shows one broker's company details. The broker_id argument picks the broker from the list that
 * loadBrokers provides, taken from GlobalState or fetched. A match fills the text fields and then
 * starts its logo load; no match shows a toast. Fields with no value show a shared placeholder
 * string.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import brarorex.nextgen.R
import brarorex.nextgen.model.Broker
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.states.GlobalState

/**
 * Shows the company details of the broker named by the "broker_id" argument.
 */
class BrokerInfoFragment : Fragment() {
    companion object { private const val TAG = "BrokerInfoFragment" }

    /**
     * Assigned in onViewCreated, before any logo callback can be posted.
     */
    private lateinit var logo: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_broker_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logo = view.findViewById(R.id.broker_info_logo)
        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
        val brokerId = arguments?.getString("broker_id")
        // When the brokers are already held, this runs at once; otherwise it runs after the fetch,
        // and loadBrokers skips it if the fragment has been detached by then.
        loadBrokers(TAG) { brokers ->
            val broker = brokers.find { it.id == brokerId }
            if (broker != null) {
                bindBroker(broker)
            } else {
                Toast.makeText(requireContext(), getString(R.string.broker_info_not_found), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun bindBroker(broker: Broker) {
        val root = requireView()
        val unset = getString(R.string.broker_info_unset)
        // A null, empty or blank value shows the unset text instead.
        fun show(id: Int, value: String?) {
            root.findViewById<TextView>(id).text = if (value.isNullOrBlank()) unset else value
        }

        show(R.id.broker_info_name, broker.name)
        show(R.id.broker_info_company_name, broker.companyName)
        show(R.id.broker_info_address, broker.companyAddress)
        show(R.id.broker_info_country, broker.registrationCountry)
        show(R.id.broker_info_website, broker.website)
        show(R.id.broker_info_contact_email, broker.contactEmail)
        show(R.id.broker_info_complaint_email, broker.complaintEmail)
        show(R.id.broker_info_type, broker.type)
        show(R.id.broker_info_parent, broker.parent?.name)
        // Null names are skipped and the rest are joined with commas. A missing or empty list
        // gives a blank value, which shows as unset.
        show(R.id.broker_info_slaves, broker.slaves?.mapNotNull { it.name }?.joinToString(", "))

        loadLogo(broker.id)
    }

    private fun loadLogo(brokerId: String?) {
        if (brokerId == null) return
        // The callback carries no bitmap and may run on a network thread: the logo is read from
        // GlobalState.savedLogos and set on the UI thread.
        BrokerApiClient.getInstance().loadBrokerLogo(brokerId) {
            val bmp = GlobalState.savedLogos[brokerId]
            logo.post {
                // Checked on the UI thread because the fragment may have left the screen while the
                // logo was loading.
                if (isAdded && bmp != null && !bmp.isRecycled) {
                    logo.setImageBitmap(bmp)
                }
            }
        }
    }
}
