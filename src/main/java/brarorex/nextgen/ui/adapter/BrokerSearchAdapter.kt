package brarorex.nextgen.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import brarorex.nextgen.R
import brarorex.nextgen.model.Broker
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.states.GlobalState

/**
 * Broker rows for the broker search screen: logo and name; a row tap is passed to onClick.
 */
class BrokerSearchAdapter(
    private var brokers: List<Broker>,
    private val onClick: (Broker) -> Unit = {}
) : RecyclerView.Adapter<BrokerSearchAdapter.BrokerViewHolder>() {

    // Swaps the whole list with no diff, so every row is rebound.
    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newBrokers: List<Broker>) {
        brokers = newBrokers
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrokerViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_broker_search, parent, false)
        return BrokerViewHolder(v)
    }

    override fun onBindViewHolder(holder: BrokerViewHolder, position: Int) {
        holder.bind(brokers[position])
    }

    override fun getItemCount(): Int = brokers.size

    inner class BrokerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rowRoot: View = itemView.findViewById(R.id.broker_row_root)
        private val logo: ImageView = itemView.findViewById(R.id.broker_row_logo)
        private val name: TextView = itemView.findViewById(R.id.broker_row_name)

        fun bind(broker: Broker) {
            name.text = broker.name ?: "Unknown"

            // The tag names the broker this row shows now, so a logo that arrives after the row
            // was rebound for another broker is dropped.
            val brokerId = broker.id
            logo.tag = brokerId
            logo.setImageResource(R.drawable.ic_logo_placeholder)
            // The callback may run on a network thread; the bitmap is read from
            // GlobalState.savedLogos and set on the UI thread.
            if (brokerId != null) BrokerApiClient.getInstance().loadBrokerLogo(brokerId) {
                val bmp = GlobalState.savedLogos[brokerId]
                logo.post {
                    if (logo.tag == brokerId && bmp != null && !bmp.isRecycled) {
                        logo.setImageBitmap(bmp)
                    }
                }
            }

            rowRoot.setOnClickListener { onClick(broker) }
        }
    }
}
