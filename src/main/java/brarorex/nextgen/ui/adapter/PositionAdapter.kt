/*
 * Shows a list of open trading positions in a RecyclerView, switching each row between a detailed
 * trades layout and a compact net layout according to the adapter-wide isTradesTabSelected flag. A
 * full bind goes through PositionViewHolder.bind, which fills the views, wires click handlers and,
 * on the trades tab, installs a swipe-left gesture that reveals a close button. A bind carrying
 * PAYLOAD_LIVE_UPDATE instead calls updateLiveFields to refresh only the price range and profit.
 * Expanded detail rows are remembered in a set of tickets shared by all holders, and toggling it
 * triggers a full rebind of that row.
 */
package brarorex.nextgen.ui.adapter

import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import brarorex.nextgen.R
import brarorex.nextgen.model.Position
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.DateFormatter

/**
 * Callbacks are optional, and a null callback makes the matching tap or close do nothing. The list
 * is read by index on every bind, so it must stay in step with whatever notify calls the owner
 * makes.
 */
class PositionAdapter(
    private val openPositions: List<Position>,
    private val onTradeClick: ((Position) -> Unit)? = null,
    private val onNetClick: ((Position) -> Unit)? = null,
    private val onClose: ((Position) -> Unit)? = null
) : RecyclerView.Adapter<PositionAdapter.PositionViewHolder>() {

    companion object {
        /**
         * Payload that callers pass to notifyItemChanged to request a light refresh of price and
         * profit instead of a full rebind.
         */
        const val PAYLOAD_LIVE_UPDATE = "live_update"
    }

    // Track expanded state by ticket (stable ID)
    private val expandedPositions = mutableSetOf<Long>()

    // Flag to indicate if Trades tab is selected (default: true for Trades)
    var isTradesTabSelected: Boolean = true

    init {
        // Item IDs come from ticket via getItemId, so tickets need to be unique within
        // openPositions for the IDs to stay stable.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return openPositions[position].ticket
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PositionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_position, parent, false)
        return PositionViewHolder(view)
    }

    override fun onBindViewHolder(holder: PositionViewHolder, position: Int) {
        holder.bind(openPositions[position])
    }

    override fun onBindViewHolder(holder: PositionViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any payload list containing this marker takes the light path, even if other payloads are
        // present. An empty list, meaning a full change, falls to super, which calls the
        // two-argument onBindViewHolder and so bind.
        if (payloads.contains(PAYLOAD_LIVE_UPDATE)) {
            holder.updateLiveFields(openPositions[position])
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount(): Int = openPositions.size

    /**
     * Inner so it can read isTradesTabSelected, expandedPositions, the callbacks and
     * notifyItemChanged of the enclosing adapter. Views are looked up once per holder and reused
     * across binds, which is why bind resets visibility, listeners and translation in each branch.
     */
    inner class PositionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Swipe-reveal views
        private val foregroundLayout: LinearLayout = itemView.findViewById(R.id.position_foreground)
        private val closeReveal: ImageView = itemView.findViewById(R.id.position_close_reveal)

        // Tab layouts
        private val positionLayout: LinearLayout = itemView.findViewById(R.id.position)
        private val netPositionLayout: LinearLayout = itemView.findViewById(R.id.net_position)

        // Trades-specific views (positionLayout)
        private val symbolView: TextView = itemView.findViewById(R.id.position_symbol)
        private val typeView: TextView = itemView.findViewById(R.id.position_type)
        private val volumeView: TextView = itemView.findViewById(R.id.position_volume)
        private val priceRangeView: TextView = itemView.findViewById(R.id.position_price_range)
        private val profitView: TextView = itemView.findViewById(R.id.position_profit)

        // Expandable trade details
        private val detailsView: LinearLayout = itemView.findViewById(R.id.position_details)
        private val openTimeView: TextView = itemView.findViewById(R.id.position_open_time)
        private val slView: TextView = itemView.findViewById(R.id.position_sl)
        private val tpView: TextView = itemView.findViewById(R.id.position_tp)
        private val swapView: TextView = itemView.findViewById(R.id.position_swap)
        private val ticketView: TextView = itemView.findViewById(R.id.position_ticket)

        // Net-specific views (symbol + volume only)
        private val netSymbolView: TextView = itemView.findViewById(R.id.position_net_symbol)
        private val netVolumeView: TextView = itemView.findViewById(R.id.position_net_volume)

        /**
         * Listeners are reassigned on every bind so the closures capture the position currently
         * shown, not one from an earlier recycle. The tab flag is read when the click happens, not
         * at bind time.
         */
        fun bind(position: Position) {
            // Simple item click - dispatch based on tab
            itemView.setOnClickListener {
                // On the Trades tab a plain tap goes to onTradeClick, and on other tabs it goes to
                // onNetClick.
                val handler = if (isTradesTabSelected) onTradeClick else onNetClick
                handler?.invoke(position)
            }

            // Long-press to expand trade details - only for Trades tab
            itemView.setOnLongClickListener {
                // Returning false leaves the long press unconsumed on the net tab.
                if (!isTradesTabSelected) {
                    return@setOnLongClickListener false
                }
                if (expandedPositions.contains(position.ticket)) {
                    expandedPositions.remove(position.ticket)
                } else {
                    expandedPositions.add(position.ticket)
                }
                // Rebinds with no payload, so bind runs again and reads the updated set to show or
                // hide detailsView.
                notifyItemChanged(bindingAdapterPosition)
                true
            }

            if (isTradesTabSelected) {
                // Show Trades layout, hide Net layout
                positionLayout.visibility = View.VISIBLE
                netPositionLayout.visibility = View.GONE

                // Setup swipe-reveal for trade close (only on trades tab)
                setupSwipeReveal(position)

                // Trades-specific field population
                val symbol = position.symbol ?: "N/A"
                symbolView.text = symbol

                val type = position.type?.lowercase() ?: "N/A"
                typeView.text = type
                // Get current quote for symbol to determine color
                val quote = position.symbol?.let { GlobalState.getQuoteForSymbol(it) }
                // Colour reflects buy or sell only once a quote exists for the symbol; with no
                // symbol or no quote the text stays black.
                if (quote == null) {
                    typeView.setTextColor(ContextCompat.getColor(typeView.context, R.color.black))
                } else {
                    val typeColor = if (position.isBuyPosition()) R.color.primary_blue else R.color.red
                    typeView.setTextColor(ContextCompat.getColor(typeView.context, typeColor))
                }

                val volume = position.volume
                // No locale is passed here, so the device's default formatting applies, and 1.5
                // may show as "1.50" or "1,50".
                volumeView.text = String.format("%.2f", volume)
                // Get current quote for symbol to determine color
                val volQuote = position.symbol?.let { GlobalState.getQuoteForSymbol(it) }
                if (volQuote == null) {
                    volumeView.setTextColor(ContextCompat.getColor(volumeView.context, R.color.black))
                } else {
                    val volumeColor = if (position.isBuyPosition()) R.color.primary_blue else R.color.red
                    volumeView.setTextColor(ContextCompat.getColor(volumeView.context, volumeColor))
                }

                // Use position's digits for price formatting
                val digits = position.digits
                // The digit count is spliced into the pattern; with digits 5, price 1.1 and
                // currentPrice 1.10234 this prints "1.10000 → 1.10234".
                priceRangeView.text = String.format(
                    Locale.getDefault(),
                    "%.${digits}f → %.${digits}f",
                    position.price,
                    position.currentPrice
                )

                // Use position's currentProfit
                val profit = position.currentProfit
                profitView.text = String.format(Locale.getDefault(), "%.2f", profit)
                // Get current quote for symbol to determine color
                val profitQuote = position.symbol?.let { GlobalState.getQuoteForSymbol(it) }
                if (profitQuote == null) {
                    profitView.setTextColor(ContextCompat.getColor(profitView.context, R.color.black))
                } else {
                    // Zero profit stays black even when a quote exists.
                    val profitColor = when {
                        profit > 0 -> R.color.primary_blue
                        profit < 0 -> R.color.red
                        else -> R.color.black
                    }
                    profitView.setTextColor(ContextCompat.getColor(profitView.context, profitColor))
                }

                // Handle expanded state - show/hide details
                val isExpanded = expandedPositions.contains(position.ticket)
                detailsView.visibility = if (isExpanded) View.VISIBLE else View.GONE

                // Populate expanded details if expanded
                if (isExpanded) {
                    // Details are filled only when expanded; collapsed rows keep whatever text
                    // they last had, which is hidden anyway.
                    openTimeView.text = DateFormatter.formatDateWithPatternFromEpoch(
                        position.time,
                        "yyyy.MM.dd HH:mm:ss"
                    )
                    // A stop loss or take profit of zero or less counts as unset and shows as a
                    // dash; with digits 3, an sl of 151.2 shows "151.200".
                    slView.text = if (position.sl > 0) String.format("%.${position.digits}f", position.sl) else "—"
                    tpView.text = if (position.tp > 0) String.format("%.${position.digits}f", position.tp) else "—"
                    swapView.text = String.format("%.2f", position.swap)
                    ticketView.text = "#${position.ticket}"
                }
            } else {
                // Show Net layout, hide Trades layout
                positionLayout.visibility = View.GONE
                netPositionLayout.visibility = View.VISIBLE

                // Remove swipe-reveal listener for non-trades tabs
                closeReveal.visibility = View.GONE
                // A recycled holder may have been bound on the trades tab with the swipe listener
                // and a partly open foreground, so both are cleared here.
                foregroundLayout.setOnTouchListener(null)
                foregroundLayout.translationX = 0f

                // Net-specific field population
                // Net items only show symbol and volume
                val symbol = position.symbol ?: "N/A"
                netSymbolView.text = symbol

                val volume = position.volume
                netVolumeView.text = String.format("%.2f", volume)
            }
        }

        /**
         * Each call makes a new GestureDetector and new drag state captured by the new touch
         * listener, which replaces the previous one, so no state carries over between binds. The
         * foreground slides left over a close icon, and its translation is the only record of
         * whether the row is open.
         */
        private fun setupSwipeReveal(position: Position) {
            // Reset any previous translation state
            foregroundLayout.translationX = 0f
            closeReveal.visibility = View.VISIBLE

            val ctx = foregroundLayout.context
            // Horizontal movement must exceed the system touch slop before it counts as a drag, so
            // small jitter during a tap or long press is not taken as a swipe.
            val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
            // 72dp in px for the fixed swipe target
            val revealDistance = 72f * ctx.resources.displayMetrics.density

            // Close button tap (x-close icon at full reveal position)
            closeReveal.setOnClickListener {
                resetForegroundPosition()
                onClose?.invoke(position)
            }

            // GestureDetector for taps (open details) and long-presses (toggle expanded details)
            val gestureDetector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
                // The -1f threshold treats any visible leftward offset as open, so a tap on an
                // open row only slides it back.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    // Only close popup on tap when it's opened - don't open details
                    if (foregroundLayout.translationX < -1f) {
                        resetForegroundPosition()
                    } else {
                        // Normal tap - open details
                        onTradeClick?.invoke(position)
                    }
                    return true
                }

                // The touch listener returns true for every event on the foreground, so long
                // presses there are toggled here with the same logic as the itemView listener in
                // bind.
                override fun onLongPress(e: MotionEvent) {
                    // Ignore long-press while swiped open
                    if (foregroundLayout.translationX < -1f) return
                    if (expandedPositions.contains(position.ticket)) {
                        expandedPositions.remove(position.ticket)
                    } else {
                        expandedPositions.add(position.ticket)
                    }
                    notifyItemChanged(bindingAdapterPosition)
                }
            })

            // Per-gesture state shared by the touch listener's branches and reset on each
            // ACTION_DOWN.
            var dragging = false
            var downX = 0f
            var startTranslation = 0f

            foregroundLayout.setOnTouchListener { v, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // rawX is screen-relative, so dx is not skewed by the foreground's own
                        // translation changing during the drag.
                        downX = event.rawX
                        startTranslation = foregroundLayout.translationX
                        dragging = false
                        gestureDetector.onTouchEvent(event)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - downX
                        // With a touch slop of 16px, a 10px move is ignored; past 16px, dragging
                        // starts and stays on until the finger lifts.
                        if (!dragging && Math.abs(dx) > touchSlop) {
                            dragging = true
                            // Stops the RecyclerView from taking over the gesture as a scroll once
                            // a horizontal drag has begun.
                            v.parent?.requestDisallowInterceptTouchEvent(true)
                        }
                        if (dragging) {
                            // Clamp to [-revealDistance, 0]
                            val newTx = (startTranslation + dx).coerceIn(-revealDistance, 0f)
                            // Starting open at -144px and dragging right by 200px gives 56, which
                            // is clamped to 0; dragging left past -144 stays at -144.
                            foregroundLayout.translationX = newTx
                        }
                        // Always feed move events to gesture detector so it can track long-press
                        gestureDetector.onTouchEvent(event)
                        // Consume the event
                        return@setOnTouchListener true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (dragging) {
                            // Hands touch interception back to the parent once the drag ends; a
                            // cancel is handled the same way as a release.
                            v.parent?.requestDisallowInterceptTouchEvent(false)
                            // At density 2, revealDistance is 144px and the midpoint is -72.
                            // Releasing at -80 animates to -144 (open), and releasing at -50
                            // animates back to 0, each over 150 ms.
                            val currentTx = foregroundLayout.translationX
                            // Decide open/closed based on midpoint of revealDistance
                            if (currentTx < -revealDistance / 2f) {
                                foregroundLayout.animate().translationX(-revealDistance).setDuration(150).start()
                            } else {
                                foregroundLayout.animate().translationX(0f).setDuration(150).start()
                            }
                            // Skipping the gesture detector here keeps a finished drag from also
                            // registering as a tap.
                            return@setOnTouchListener true
                        }
                        // Not dragging - pass to gesture detector
                        gestureDetector.onTouchEvent(event)
                    }
                    else -> gestureDetector.onTouchEvent(event)
                }
                // Always consume the event
                return@setOnTouchListener true
            }
        }

        /**
         * Animates rather than jumps, so in the close-button handler the onClose callback runs
         * while the row is still sliding back.
         */
        private fun resetForegroundPosition() {
            foregroundLayout.animate().translationX(0f).setDuration(150).start()
        }

        /**
         * Refreshes only the price range and the profit text and colour for the payload path; the
         * type and volume colours set in bind are left as they were.
         */
        fun updateLiveFields(position: Position) {
            // On the net tab these views are hidden, so nothing is updated.
            if (!isTradesTabSelected) return
            // Get current quote for symbol to determine color
            val quote = position.symbol?.let { GlobalState.getQuoteForSymbol(it) }

            val digits = position.digits
            priceRangeView.text = String.format(
                Locale.getDefault(),
                "%.${digits}f → %.${digits}f",
                position.price,
                position.currentPrice
            )
            val profit = position.currentProfit
            profitView.text = String.format(Locale.getDefault(), "%.2f", profit)
            // Same colour rule as bind: black without a quote, otherwise blue for profit above
            // zero, red below zero and black at exactly zero.
            if (quote == null) {
                profitView.setTextColor(ContextCompat.getColor(profitView.context, R.color.black))
            } else {
                val profitColor = when {
                    profit > 0 -> R.color.primary_blue
                    profit < 0 -> R.color.red
                    else -> R.color.black
                }
                profitView.setTextColor(ContextCompat.getColor(profitView.context, profitColor))
            }
        }
    }
}
