/*
 * Lets the user pick a broker from a filtered list. Brokers come from loadBrokers into an adapter
 * that starts empty. Every edit of the search field filters the list held in GlobalState again. A
 * tap writes the broker's id to the previous back-stack entry and navigates up.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import brarorex.nextgen.R
import brarorex.nextgen.model.Broker
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.BrokerSearchAdapter

/**
 * Lists the brokers, filtered by the search text. A pick is returned to the previous screen
 * (login) as "selected_broker_id" on its saved state, and this screen closes.
 */
class BrokerSearchFragment : Fragment() {
    private lateinit var searchInput: EditText
    private lateinit var brokerList: RecyclerView
    private lateinit var adapter: BrokerSearchAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_broker_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchInput = view.findViewById(R.id.broker_search_input)
        brokerList = view.findViewById(R.id.broker_search_list)

        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Starts with no rows until loadBrokers delivers the list.
        adapter = BrokerSearchAdapter(emptyList()) { broker -> selectBroker(broker) }
        brokerList.layoutManager = LinearLayoutManager(requireContext())
        brokerList.adapter = adapter

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit filters the list in GlobalState, which loadBrokers fills once a fetch
            // succeeds.
            override fun afterTextChanged(s: Editable?) {
                showBrokers()
            }
        })

        // The first list is passed in directly, and the current search text applies to it as well.
        loadBrokers(TAG) { showBrokers(it) }
    }

    /** Shows the brokers whose name contains the search text, ignoring case. */
    private fun showBrokers(brokers: List<Broker> = GlobalState.uiState.value?.brokers ?: emptyList()) {
        val query = searchInput.text.toString().trim()
        // The query is trimmed. An empty query shows every broker; otherwise brokers without a
        // name are hidden. For example, " ab " matches "Fabric".
        adapter.submitList(brokers.filter { query.isEmpty() || it.name?.contains(query, ignoreCase = true) == true })
    }

    private fun selectBroker(broker: Broker) {
        val navController = findNavController()
        // Without a previous entry nothing is stored, but the screen still closes.
        navController.previousBackStackEntry?.savedStateHandle?.set("selected_broker_id", broker.id)
        navController.navigateUp()
    }

    companion object {
        private const val TAG = "BrokerSearchFragment"
    }
}
