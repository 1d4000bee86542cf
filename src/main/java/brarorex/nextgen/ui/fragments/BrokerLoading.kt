package brarorex.nextgen.ui.fragments

import android.util.Log
import android.widget.Toast

import androidx.fragment.app.Fragment

import brarorex.nextgen.R
import brarorex.nextgen.model.Broker
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.states.GlobalState

/**
 * Hands the brokers held in GlobalState to [onBrokers], else fetches them (and keeps them in
 * GlobalState) as the login screen does; a failed fetch is shown as a toast.
 */
internal fun Fragment.loadBrokers(tag: String, onBrokers: (List<Broker>) -> Unit) {
    val held = GlobalState.uiState.value?.brokers ?: emptyList()
    if (held.isNotEmpty()) {
        onBrokers(held)
        return
    }

    BrokerApiClient.getInstance().fetchBrokers(object : BrokerApiClient.BrokerCallback {
        override fun onBrokersFetched(brokers: List<Broker>) {
            if (!isAdded) return
            GlobalState.setBrokers(brokers)
            onBrokers(brokers)
        }

        override fun onBrokersFetchFailed(e: Exception) {
            if (!isAdded) return
            Log.e(tag, "Failed to fetch brokers", e)
            Toast.makeText(
                requireContext(),
                getString(R.string.failed_to_load_brokers, e.message ?: "Unknown error"),
                Toast.LENGTH_SHORT
            ).show()
        }
    })
}
