/*
 * Shows the trading account summary, the open positions and the pending orders read from
 * GlobalState, and turns taps on them into navigation and trade requests. onViewCreated binds the
 * views, builds two adapters around the mutable lists openPositions and pendingOrders, starts four
 * lifecycle-bound watchers, fills the account figures and restores the tab. Later refreshes change
 * those same lists in place and then notify the adapters. The trades tab shows every position and
 * the net tab shows one synthetic row per symbol; that choice, and the position whose detail card
 * is open, live in the activity-scoped TradeViewModel so they outlast the view. A tap opens one
 * shared bottom sheet that is reconfigured for a position or a pending order, and confirmed bulk
 * closes, deletions and hedges navigate to newOrderFragment first and then post the
 * WebSocketManager request behind that navigation.
 */
package brarorex.nextgen.ui.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.launch
import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Position
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.PendingOrderAdapter
import brarorex.nextgen.ui.adapter.PositionAdapter
import brarorex.nextgen.util.PreferencesManager

/**
 * Its views are reached through lateinit and nullable fields set in initializeViews, so every
 * method that touches views needs onViewCreated to have run first.
 */
class TradeFragment : Fragment() {

    /**
     * Obtained from the activity's ViewModelProvider in onCreate, so it survives the destruction
     * of this fragment's view and carries isTradesTabSelected and currentDetailPosition across
     * recreations.
     */
    private lateinit var viewModel: TradeViewModel

    /**
     * Set in setupRecyclerView. onTradeTabChanged and reloadOpenPositions use it directly, so
     * calling them, or setToolbarTabButtons, before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var positionAdapter: PositionAdapter
    private lateinit var pendingOrderAdapter: PendingOrderAdapter

    /**
     * This same instance is handed to PositionAdapter, and every later refresh changes it with
     * clear and addAll and then notifies the adapter. updateAccountInfo also reads it to decide
     * whether any position is open.
     */
    private var openPositions = mutableListOf<Position>()
    /**
     * Backing list of PendingOrderAdapter, kept in the order given by
     * GlobalState.getOrderedPendingOrders and updated in place like openPositions.
     */
    private var pendingOrders = mutableListOf<Order>()

    /**
     * Supplied by the host through setToolbarTabButtons. While these are null the tab styling is
     * skipped, but the list still switches between trades and net rows.
     */
    private var tradesTabButton: Button? = null
    private var netTradesTabButton: Button? = null
    /**
     * Null when the host activity is not a MainActivity; the navigateFromTabToOther calls then do
     * nothing and show no error.
     */
    private var mainActivity: MainActivity? = null


    /**
     * These nullable summary fields are written with safe calls, so a layout without one of these
     * ids simply leaves that figure out.
     */
    private var balanceValue: TextView? = null
    private var equityValue: TextView? = null
    private var balanceLabel: TextView? = null
    private var equityLabel: TextView? = null
    private var creditValue: TextView? = null
    private var usedMarginValue: TextView? = null
    private var freeMarginValue: TextView? = null
    private var swapValue: TextView? = null
    private var marginLevelValue: TextView? = null
    private var floatingPlLabel: TextView? = null
    private var floatingPlValue: TextView? = null

    /**
     * updateAccountInfo hides these rows whenever credit or the swap total is exactly 0.0 and
     * shows them otherwise.
     */
    private lateinit var  creditLinearLayout: LinearLayout
    private lateinit var swapLinearLayout: LinearLayout

    private var positionsRecyclerView: RecyclerView? = null
    private var pendingOrdersRecyclerView: RecyclerView? = null
    private var pendingOrdersHeader: TextView? = null
    private var emptyStateContainer: LinearLayout? = null

    /**
     * One overlay serves both the position detail menu and the pending order menu. The container's
     * visibility tells whether the sheet is open, and bsDetailCard versus bsPositionTitle tells
     * which kind of item it shows.
     */
    private lateinit var positionDetailOverlayContainer: FrameLayout
    private lateinit var overlayBackground: View
    private lateinit var positionDetailBottomSheet: LinearLayout
    private lateinit var bsPositionTitle: TextView
    private lateinit var bsDetailCard: LinearLayout
    private lateinit var bsDetailSymbol: TextView
    private lateinit var bsDetailType: TextView
    private lateinit var bsDetailVolume: TextView
    private lateinit var bsDetailTicket: TextView
    private lateinit var bsDetailPrice: TextView
    private lateinit var bsDetailSl: TextView
    private lateinit var bsDetailTp: TextView
    private lateinit var bsDetailSwap: TextView
    private lateinit var bsDetailProfit: TextView
    /**
     * These action buttons are shared by both menus, so each show method resets their visibility
     * and text and replaces their click listeners.
     */
    private lateinit var bsBtnClose: Button
    private lateinit var bsBtnChart: Button
    private lateinit var bsBtnCloseHedge: Button
    private lateinit var bsBtnCloseAll: Button
    private lateinit var bsBtnCloseAllProfitable: Button
    private lateinit var bsBtnCloseAllLoss: Button
    private lateinit var bsBtnModify: Button
    private lateinit var bsBtnNewOrder: Button

    companion object {
        private const val TAG = "TradeFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to requireActivity() rather than to this fragment, so the tab choice and the
        // detail position persist when the fragment's view is rebuilt.
        viewModel = ViewModelProvider(requireActivity()).get(TradeViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trade, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity = activity as? MainActivity

        // Views must be bound first because the later calls use the lateinit fields.
        // updateAccountInfo follows setupRecyclerView because it reads openPositions to decide
        // whether positions are open.
        initializeViews(view)
        setupRecyclerView()
        subscribeToState()
        updateAccountInfo()

        // Restore tab selection state
        selectTradeTab(viewModel.isTradesTabSelected)
    }

    override fun onResume() {
        super.onResume()
        // Remember this fragment as the last one shown
        PreferencesManager.getInstance().setLastFragment(R.id.tradeFragment)
    }

    /**
     * Each lateinit field assigned here is later used without a null check, so the fragment_trade
     * layout must contain all of those ids; the nullable fields tolerate missing ones.
     */
    private fun initializeViews(view: View) {
        balanceValue = view.findViewById(R.id.balance_value)
        equityValue = view.findViewById(R.id.equity_value)
        balanceLabel = view.findViewById(R.id.balance_label)
        equityLabel = view.findViewById(R.id.equity_label)
        creditValue = view.findViewById(R.id.credit_value)
        usedMarginValue = view.findViewById(R.id.used_margin_value)
        freeMarginValue = view.findViewById(R.id.free_margin_value)
        swapValue = view.findViewById(R.id.swap_value)
        marginLevelValue = view.findViewById(R.id.margin_level_value)
        floatingPlLabel = view.findViewById(R.id.floating_pl_label)
        floatingPlValue = view.findViewById(R.id.floating_pl_value)
        positionsRecyclerView = view.findViewById(R.id.positions_recyclerview)
        pendingOrdersRecyclerView = view.findViewById(R.id.pending_orders_recyclerview)
        pendingOrdersHeader = view.findViewById(R.id.pending_orders_header)
        emptyStateContainer = view.findViewById(R.id.empty_state_container)
        positionDetailOverlayContainer = view.findViewById(R.id.position_detail_overlay_container)
        overlayBackground = view.findViewById(R.id.overlay_background)
        creditLinearLayout = view.findViewById(R.id.credit_linear)
        swapLinearLayout = view.findViewById(R.id.swap_linear)
        positionDetailBottomSheet = view.findViewById(R.id.position_detail_bottom_sheet)
        bsPositionTitle = view.findViewById(R.id.bs_position_title)
        bsDetailCard = view.findViewById(R.id.bs_detail_card)
        bsDetailSymbol = view.findViewById(R.id.bs_detail_symbol)
        bsDetailType = view.findViewById(R.id.bs_detail_type)
        bsDetailVolume = view.findViewById(R.id.bs_detail_volume)
        bsDetailTicket = view.findViewById(R.id.bs_detail_ticket)
        bsDetailPrice = view.findViewById(R.id.bs_detail_price)
        bsDetailSl = view.findViewById(R.id.bs_detail_sl)
        bsDetailTp = view.findViewById(R.id.bs_detail_tp)
        bsDetailSwap = view.findViewById(R.id.bs_detail_swap)
        bsDetailProfit = view.findViewById(R.id.bs_detail_profit)
        bsBtnClose = view.findViewById(R.id.bs_btn_close)
        bsBtnChart = view.findViewById(R.id.bs_btn_chart)
        bsBtnCloseHedge = view.findViewById(R.id.bs_btn_close_hedge)
        bsBtnCloseAll = view.findViewById(R.id.bs_btn_close_all)
        bsBtnCloseAllProfitable = view.findViewById(R.id.bs_btn_close_all_profitable)
        bsBtnCloseAllLoss = view.findViewById(R.id.bs_btn_close_all_loss)
        bsBtnModify = view.findViewById(R.id.bs_btn_modify)
        bsBtnNewOrder = view.findViewById(R.id.bs_btn_new_order)

    }

    /**
     * Fills both lists from GlobalState and hands them to new adapters. The positions list follows
     * the tab stored in the view model, so when the net tab was last chosen the adapter starts
     * with aggregated rows.
     */
    private fun setupRecyclerView() {
        // Setup open positions RecyclerView
        openPositions = currentPositionsForDisplay().toMutableList()
        pendingOrders = GlobalState.getOrderedPendingOrders().toMutableList()
        // Row taps open the detail sheet. Net taps go to onNetTradeItemClick, which ignores them
        // on the trades tab. The close callback opens the close screen with close_by_hedge false.
        positionAdapter = PositionAdapter(
            openPositions,
            onTradeClick = { position ->
                // Show position detail overlay
                showPositionContextMenu(position)
            },
            onNetClick = { position ->
                onNetTradeItemClick(position)
            },
            onClose = { position ->
                onCloseClick(position)
            }
        )

        // Setup pending orders RecyclerView
        pendingOrderAdapter = PendingOrderAdapter(pendingOrders) { order ->
            showPendingOrderContextMenu(order)
        }

        positionsRecyclerView?.layoutManager = LinearLayoutManager(requireContext())
        positionsRecyclerView?.adapter = positionAdapter

        pendingOrdersRecyclerView?.layoutManager = LinearLayoutManager(requireContext())
        pendingOrdersRecyclerView?.adapter = pendingOrderAdapter

        // Disable item animations
        positionsRecyclerView?.itemAnimator = null
        pendingOrdersRecyclerView?.itemAnimator = null

        // Sets the first visibility of the two lists, the pending header and the empty-state view
        // from the lists just filled.
        updateEmptyState()
    }

    /**
     * Called by the host with its toolbar buttons. It wires their clicks and at once restyles them
     * from the stored tab, which requires an attached fragment and an initialized positionAdapter.
     */
    fun setToolbarTabButtons(tradesButton: Button?, netTradesButton: Button?) {
        tradesTabButton = tradesButton
        netTradesTabButton = netTradesButton
        tradesTabButton?.setOnClickListener { selectTradeTab(true) }
        netTradesTabButton?.setOnClickListener { selectTradeTab(false) }
        selectTradeTab(viewModel.isTradesTabSelected)
    }

    private fun selectTradeTab(isTradesTab: Boolean) {
        // Written before onTradeTabChanged because currentPositionsForDisplay reads this flag to
        // choose between raw and netted positions.
        viewModel.isTradesTabSelected = isTradesTab

        // The selected tab gets the tab_button background and the primary text color; the other
        // tab gets a transparent background and the secondary text color.
        if (isTradesTab) {
            tradesTabButton?.setBackgroundResource(R.drawable.tab_button)
            tradesTabButton?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
            netTradesTabButton?.setBackgroundResource(android.R.color.transparent)
            netTradesTabButton?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
        } else {
            tradesTabButton?.setBackgroundResource(android.R.color.transparent)
            tradesTabButton?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            netTradesTabButton?.setBackgroundResource(R.drawable.tab_button)
            netTradesTabButton?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
        }

        onTradeTabChanged(isTradesTab)
    }

    /**
     * Tells the adapter which tab is active, so rows render in trades or net form, then rebuilds
     * the displayed list and the empty-state views. Unlike reloadOpenPositions, it rebuilds even
     * when the list has not changed.
     */
    private fun onTradeTabChanged(isTradesTab: Boolean) {
        positionAdapter.isTradesTabSelected = isTradesTab
        val displayedPositions = currentPositionsForDisplay()
        openPositions.clear()
        openPositions.addAll(displayedPositions)
        positionAdapter.notifyDataSetChanged()
        updateEmptyState()
    }

    internal fun updateAccountInfo() {
        // Returns without touching any view while there is no current account.
        val account = GlobalState.currentAccount ?: return

        // Both totals sum every open position held in GlobalState, whichever tab is shown.
        val floatingPlTotal = GlobalState.openPositions.values.sumOf { it.currentProfit }
        val swapTotal = GlobalState.openPositions.values.sumOf { it.swap }
        // Example with balance 1000, credit 0, floating P/L -50, swap total -2 and margin 200:
        // equity is 948, free margin is 748, and margin level is 100 * 948 / 200 = 474.00.
        val freeMarginRaw = account.balance + account.credit + floatingPlTotal + swapTotal - account.margin
        // With zero or negative margin the level is reported as 0.0 instead of dividing.
        val marginLevelRaw = if (account.margin > 0) {
            100.0 * (account.balance + account.credit + floatingPlTotal + swapTotal) / account.margin
        } else {
            0.0
        }
        // With no displayed positions, equity and free margin both show the account's own equity,
        // and used margin, floating P/L and margin level show 0.00. The swap row still uses the
        // summed total.
        val hasOpenPosition = openPositions.isNotEmpty()
        val equity = if (hasOpenPosition) account.balance + account.credit + floatingPlTotal + swapTotal else account.equity
        val freeMargin = if (hasOpenPosition) freeMarginRaw else account.equity
        val usedMargin = if (hasOpenPosition) account.margin else 0.0
        val floatingPl = if (hasOpenPosition) floatingPlTotal else 0.0
        val swap = swapTotal
        val marginLevel = if (hasOpenPosition) marginLevelRaw else 0.0

        // A currency such as "USD" adds the suffix "-USD" to the floating P/L label; a null or
        // blank currency adds nothing.
        val quoteCurrency = account.currency?.takeIf { it.isNotBlank() }?.let { "-$it" } ?: ""
        balanceLabel?.text = getString(R.string.balance_label)
        equityLabel?.text = getString(R.string.equity_label_trade)
        floatingPlLabel?.text = getString(R.string.floating_pl_label) + quoteCurrency

        // Kotlin's String.format uses the default locale here, so the decimal separator follows
        // the device settings.
        balanceValue?.text = "%.2f".format(account.balance)
        equityValue?.text = "%.2f".format(equity)
        creditValue?.text = "%.2f".format(account.credit)
        if (account.credit == 0.0) creditLinearLayout.visibility = View.GONE
        else creditLinearLayout.visibility = View.VISIBLE

        usedMarginValue?.text = "%.2f".format(usedMargin)
        freeMarginValue?.text = "%.2f".format(freeMargin)
        swapValue?.text = "%.2f".format(swap)
        if (swap == 0.0) swapLinearLayout.visibility = View.GONE
        else swapLinearLayout.visibility = View.VISIBLE
        marginLevelValue?.text = "%.2f".format(marginLevel)
        floatingPlValue?.text = "%.2f".format(floatingPl)
        // Positive floating P/L is drawn blue, negative red, and exactly zero black.
        floatingPlValue?.setTextColor(
            ContextCompat.getColor(requireContext(),
                if (floatingPl > 0) R.color.primary_blue else if (floatingPl < 0) R.color.error_red else R.color.black
            )
        )
    }

    /**
     * Each watcher runs in its own coroutine, so one that suspends does not hold up the others.
     * repeatOnLifecycle cancels each block when the view drops below STARTED and starts it again
     * on return, and the viewLifecycleOwner scope ends them all when the view is destroyed.
     */
    private fun subscribeToState() {
        // Observe account info
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                watchAccountRevisions()
            }
        }

        // Observe open positions
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                watchOpenPositionRevisions()
            }
        }

        // Observe pending orders
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                watchPendingOrderRevisions()
            }
        }

        // Refresh account info, detail card and position rows on every UI timer tick
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                watchUiTimerTicks()
            }
        }
    }

    /**
     * Returns early when the fragment is not attached. The new list is compared with list
     * equality, element by element and in order, so an unchanged result causes no rebind.
     */
    internal fun reloadOpenPositions() {
        if (!isAdded) return
        val newPositions = currentPositionsForDisplay()
        if (newPositions != openPositions) {
            openPositions.clear()
            openPositions.addAll(newPositions)
            updateEmptyState()
            positionAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Follows the same pattern for pending orders: it is skipped when detached and rebinds only
     * when the ordered list differs.
     */
    internal fun reloadPendingOrders() {
        if (!isAdded) return
        val newOrders = GlobalState.getOrderedPendingOrders()
        if (newOrders != pendingOrders) {
            pendingOrders.clear()
            pendingOrders.addAll(newOrders)
            updateEmptyState()
            pendingOrderAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The pending list and its header show only when there are pending orders, and the positions
     * list only when there are positions. The empty-state container shows only when both lists are
     * empty.
     */
    private fun updateEmptyState() {
        val hasPositions = openPositions.isNotEmpty()
        val hasPendingOrders = pendingOrders.isNotEmpty()

        if (hasPendingOrders) {
            pendingOrdersRecyclerView?.visibility = View.VISIBLE
            pendingOrdersHeader?.visibility = View.VISIBLE
        } else {
            pendingOrdersRecyclerView?.visibility = View.GONE
            pendingOrdersHeader?.visibility = View.GONE
        }

        if (hasPositions) {
            positionsRecyclerView?.visibility = View.VISIBLE
        } else {
            positionsRecyclerView?.visibility = View.GONE
        }

        if (!hasPositions && !hasPendingOrders) {
            emptyStateContainer?.visibility = View.VISIBLE
        } else {
            emptyStateContainer?.visibility = View.GONE
        }
    }

    /**
     * The position is kept in the view model so that refreshPositionDetailCard can rebind the card
     * from GlobalState by ticket while the sheet is open.
     */
    private fun showPositionContextMenu(position: Position) {
        // Store current position for reference
        viewModel.currentDetailPosition = position

        // Show card, hide title
        bsPositionTitle.visibility = View.GONE
        // Making the card visible is also what lets refreshPositionDetailCard proceed, since that
        // method returns when the card is not visible.
        bsDetailCard.visibility = View.VISIBLE

        // Populate position details
        bindPositionDetailCard(position)

        // Show or hide buttons based on connection
        val isConnected = GlobalState.connected
        // When connected, every action is shown and the close and modify texts are reset, because
        // the pending order menu renames those two buttons. When disconnected no action is shown,
        // and only a tap on the background closes the sheet.
        if (isConnected) {
            bsBtnClose.visibility = View.VISIBLE
            bsBtnClose.text = getString(R.string.close_position_text)
            bsBtnCloseHedge.visibility = View.VISIBLE
            bsBtnCloseAll.visibility = View.VISIBLE
            bsBtnCloseAllProfitable.visibility = View.VISIBLE
            bsBtnCloseAllLoss.visibility = View.VISIBLE
            bsBtnModify.visibility = View.VISIBLE
            bsBtnModify.text = getString(R.string.modify_position_text)
            bsBtnNewOrder.visibility = View.VISIBLE
            bsBtnChart.visibility = View.VISIBLE
        } else {
            bsBtnClose.visibility = View.GONE
            bsBtnCloseHedge.visibility = View.GONE
            bsBtnCloseAll.visibility = View.GONE
            bsBtnCloseAllProfitable.visibility = View.GONE
            bsBtnCloseAllLoss.visibility = View.GONE
            bsBtnModify.visibility = View.GONE
            bsBtnNewOrder.visibility = View.GONE
            bsBtnChart.visibility = View.GONE
        }

        // Set click listeners
        bsBtnClose.setOnClickListener {
            // Each listener captures the position passed in when the sheet opened, not a later
            // refreshed copy, and closes the sheet after starting its action.
            onCloseClick(position)
            hidePositionDetail()
        }

        bsBtnCloseHedge.setOnClickListener {
            onCloseHedgeClick(position)
            hidePositionDetail()
        }

        bsBtnCloseAll.setOnClickListener {
            onCloseAllClick()
            hidePositionDetail()
        }

        bsBtnCloseAllProfitable.setOnClickListener {
            onCloseAllProfitableClick()
            hidePositionDetail()
        }

        bsBtnCloseAllLoss.setOnClickListener {
            onCloseAllLossClick()
            hidePositionDetail()
        }

        bsBtnModify.setOnClickListener {
            onModifyClick(position)
            hidePositionDetail()
        }

        bsBtnNewOrder.setOnClickListener {
            onNewOrderClick(position)
            hidePositionDetail()
        }

        bsBtnChart.setOnClickListener {
            onChartClick(position)
            hidePositionDetail()
        }

        // Close on overlay background click
        overlayBackground.setOnClickListener {
            hidePositionDetail()
        }

        // Show the bottom sheet with animation
        positionDetailOverlayContainer.visibility = View.VISIBLE
        // The 50 ms duration set here overrides whatever the animation resource declares, both for
        // sliding in and for sliding out.
        val slideInAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_up)
        slideInAnimation.duration = 50
        positionDetailBottomSheet.startAnimation(slideInAnimation)
    }

    /**
     * Type, volume and profit are drawn black when GlobalState has no quote for the symbol,
     * whatever their sign.
     */
    private fun bindPositionDetailCard(position: Position) {
        // This guard is needed because the method is also reached from refreshPositionDetailCard,
        // which may run when the fragment is detached and requireContext would throw.
        if (!isAdded) return
        val context: Context = requireContext()
        val quote = position.symbol?.let { GlobalState.getQuoteForSymbol(it) }
        val hasQuote = quote != null
        val currentProfit = position.currentProfit
        val digits = position.digits

        bsDetailSymbol.text = position.symbol ?: "N/A"
        // Only the first letter is uppercased, so "buy" becomes "Buy"; a null type shows "N/A".
        bsDetailType.text = position.type?.replaceFirstChar { it.uppercase() } ?: "N/A"
        bsDetailVolume.text = String.format(Locale.getDefault(), "%.2f", position.volume)
        val typeVolumeColorRes = when {
            !hasQuote -> R.color.black
            position.isBuyPosition() -> R.color.primary_blue
            else -> R.color.red
        }
        bsDetailType.setTextColor(ContextCompat.getColor(context, typeVolumeColorRes))
        bsDetailVolume.setTextColor(ContextCompat.getColor(context, typeVolumeColorRes))
        bsDetailTicket.text = "Ticket#${position.ticket}"
        // The digits field sets the precision of every price. With 5 digits in an English locale,
        // an open price of 1.23456 and a current price of 1.235 show "1.23456 --- 1.23500".
        bsDetailPrice.text = String.format(Locale.getDefault(), "%." + digits + "f --- %." + digits + "f",
                position.price, position.currentPrice)
        
        // A stop loss or take profit of zero or below is treated as unset and shows "--".
        val slText = if (position.sl > 0) String.format(Locale.getDefault(), "%." + digits + "f", position.sl) else "--"
        bsDetailSl.text = "SL: $slText"
        
        val tpText = if (position.tp > 0) String.format(Locale.getDefault(), "%." + digits + "f", position.tp) else "--"
        bsDetailTp.text = "TP: $tpText"
        
        bsDetailSwap.text = "Swap: " + String.format(Locale.getDefault(), "%.2f", position.swap)
        
        bsDetailProfit.text = String.format(Locale.getDefault(), "%.2f", currentProfit)
        
        // With a quote, profit above zero is blue, below zero red, and exactly zero black.
        val profitColorRes = when {
            !hasQuote -> R.color.black
            currentProfit > 0 -> R.color.primary_blue
            currentProfit < 0 -> R.color.red
            else -> R.color.black
        }
        bsDetailProfit.setTextColor(ContextCompat.getColor(context, profitColorRes))
    }

    /** Refresh bottom sheet prices/colors/PnL from GlobalState when positions or quotes update. */
    internal fun refreshPositionDetailCard() {
        // After hidePositionDetail the card stays visible, but currentDetailPosition is null by
        // then, so the let block is skipped. While a pending order menu is open the card is hidden
        // and the method returns here.
        if (bsDetailCard.visibility != View.VISIBLE) return
        viewModel.currentDetailPosition?.let { detail ->
            val ticket = detail.ticket
            // If the ticket is no longer among the open positions, the card keeps showing its last
            // values.
            GlobalState.openPositions[ticket]?.let { bindPositionDetailCard(it) }
        }
    }

    /**
     * Clearing the detail position first stops any refresh from rebinding the hidden position card
     * underneath the order title.
     */
    private fun showPendingOrderContextMenu(order: Order) {
        // Clear the current detail position
        viewModel.currentDetailPosition = null

        // Hide card, show title
        bsDetailCard.visibility = View.GONE
        bsPositionTitle.visibility = View.VISIBLE
        bsPositionTitle.text = order.symbol ?: "Unknown"

        // Show or hide buttons based on connection
        val isConnected = GlobalState.connected
        // Delete, modify and new order are offered when connected. The hedge and close-all buttons
        // are always hidden for orders, and their earlier listeners stay attached but cannot be
        // reached.
        if (isConnected) {
            bsBtnClose.visibility = View.VISIBLE
            bsBtnClose.text = "Delete Order"
            bsBtnCloseHedge.visibility = View.GONE
            bsBtnCloseAll.visibility = View.GONE
            bsBtnCloseAllProfitable.visibility = View.GONE
            bsBtnCloseAllLoss.visibility = View.GONE
            bsBtnModify.visibility = View.VISIBLE
            bsBtnModify.text = "Modify Order"
            bsBtnNewOrder.visibility = View.VISIBLE
        } else {
            bsBtnClose.visibility = View.GONE
            bsBtnCloseHedge.visibility = View.GONE
            bsBtnCloseAll.visibility = View.GONE
            bsBtnCloseAllProfitable.visibility = View.GONE
            bsBtnCloseAllLoss.visibility = View.GONE
            bsBtnModify.visibility = View.GONE
            bsBtnNewOrder.visibility = View.GONE
        }

        // Set click listeners
        bsBtnClose.setOnClickListener {
            onDeleteOrderClick(order)
            hidePositionDetail()
        }

        bsBtnModify.setOnClickListener {
            onModifyOrderClick(order)
            hidePositionDetail()
        }

        bsBtnNewOrder.setOnClickListener {
            // A null order symbol is passed on as an empty string.
            onNewOrderClickForSymbol(order.symbol ?: "")
            hidePositionDetail()
        }

        bsBtnChart.setOnClickListener {
            onChartClickForPendingOrder(order)
            hidePositionDetail()
        }

        // Close on overlay background click
        overlayBackground.setOnClickListener {
            hidePositionDetail()
        }

        // Show the bottom sheet with animation
        positionDetailOverlayContainer.visibility = View.VISIBLE
        val slideInAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_up)
        slideInAnimation.duration = 50
        positionDetailBottomSheet.startAnimation(slideInAnimation)
    }

    /**
     * The container stays visible during the slide-out and is hidden only when the animation ends.
     * The detail position is cleared at that same moment, so a refresh may still rebind the card
     * during those 50 ms.
     */
    private fun hidePositionDetail() {
        val slideOutAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_down)
        slideOutAnimation.duration = 50
        slideOutAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                positionDetailOverlayContainer.visibility = View.GONE
                viewModel.currentDetailPosition = null
            }
            override fun onAnimationRepeat(animation: Animation) {}
        })
        positionDetailBottomSheet.startAnimation(slideOutAnimation)
    }

    /**
     * The position travels as a Parcelable under "position". An exception thrown during navigation
     * is shown as a toast instead of propagating.
     */
    private fun onModifyClick(position: Position) {
        val args = Bundle().apply {
            putParcelable("position", position)
        }
        try {
            mainActivity?.navigateFromTabToOther(R.id.modifyPositionFragment, args)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onModifyOrderClick(order: Order) {
        val args = Bundle().apply {
            putParcelable("order", order)
        }
        try {
            mainActivity?.navigateFromTabToOther(R.id.modifyOrderFragment, args)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Used by both the adapter's close callback and the sheet's close button. Unlike the hedge
     * close, it navigates without checking the connection.
     */
    private fun onCloseClick(position: Position) {
        val args = Bundle().apply {
            putParcelable("position", position)
            putBoolean("close_by_hedge", false)
        }
        try {
            mainActivity?.navigateFromTabToOther(R.id.closePositionFragment, args)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The connection is checked before the confirmation dialog is shown, and not again when Delete
     * is pressed.
     */
    private fun onDeleteOrderClick(order: Order) {
        Log.d(TAG, "onDeleteOrderClick")
        if (!GlobalState.connected) {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(requireContext(), R.style.AppAlertDialog)
            .setTitle("Delete Order")
            .setMessage("Are you sure you want to delete this pending order?")
            .setPositiveButton("Delete") { _, _ ->

                Toast.makeText(requireContext(), "Order deletion requested", Toast.LENGTH_SHORT).show()
                
                // Navigate to NewOrderFragment with the order's symbol
                val args = Bundle().apply {
                    // The request is sent right behind this navigation, without waiting for any
                    // reply. A null symbol falls back to "BTCUSD". "is_one_click" is passed as
                    // the string "true", so the receiver must read it as a string.
                    putString("symbol", order.symbol ?: "BTCUSD")
                    putString("is_one_click", "true")
                }
                findNavController().navigate(R.id.newOrderFragment, args)
                // Posted behind the navigation, so the result screen is resumed and listening when
                // the trade result comes back.
                requireView().post {
                    // The delete request carries every field of the order. Here a null symbol is
                    // sent as an empty string, while the navigation arguments received "BTCUSD".
                    WebSocketManager.getInstance().deleteOrder(
                            order.ticket,
                            order.type,
                            order.price,
                            order.sPrice,
                            order.sl,
                            order.tp,
                            order.volume,
                            order.symbol ?: ""
                    )
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Passes close_by_hedge true to the same close screen that onCloseClick uses, after checking
     * the connection.
     */
    private fun onCloseHedgeClick(position: Position) {
        if (!GlobalState.connected) {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show()
        } else {
            // Prepare arguments to pass to ClosePositionFragment
            val args = Bundle().apply {
                putParcelable("position", position)
                putBoolean("close_by_hedge", true)
            }

            // Use the mainActivity reference to navigate from tab to closePosition fragment
            view?.post {
                // This runs from the view's message queue after the current click, including the
                // start of hidePositionDetail, has finished. If the view is already gone, view is
                // null and nothing is posted.
                try {
                    mainActivity?.navigateFromTabToOther(R.id.closePositionFragment, args)
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Opens the chart through this fragment's navigation action with the interval argument 60. The
     * toast appears only if navigate returns without throwing.
     */
    private fun onChartClick(position: Position) {
        try {
            val bundle = Bundle().apply {
                putString("symbol", position.symbol)
                putInt("interval", 60)
            }
            
            // Navigate using Navigation component
            findNavController().navigate(R.id.action_trade_to_chart, bundle)
            
            Toast.makeText(requireContext(), getString(R.string.opening_chart_for_symbol, position.symbol), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.error_opening_chart) + ": ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Here the connection is checked when OK is pressed, whereas the profitable and loss variants
     * check it before the dialog opens. The navigation always carries "BTCUSD", whatever positions
     * are being closed.
     */
    private fun onCloseAllClick() {
        val theDialog = AlertDialog.Builder(requireContext(), R.style.AppAlertDialog)
            .setTitle(getString(R.string.dialog_close_all))
            .setMessage(getString(R.string.close_all_confirmation))
            .setPositiveButton("OK") { _, _ ->
                if (!GlobalState.connected) {
                    Toast.makeText(requireContext(), getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show()
                } else {
                    // Navigate to NewOrderFragment with BTCUSD symbol
                    val args = Bundle().apply {
                        putString("symbol", "BTCUSD")
                        putString("is_one_click", "true")
                    }
                    findNavController().navigate(R.id.newOrderFragment, args)
                    // Posted behind the navigation, so the result screen is resumed and listening
                    // when the trade result comes back.
                    requireView().post { WebSocketManager.getInstance().closeAllPositions() }
                }
            }
            .setNegativeButton("Cancel", null)
            .create()
        // The styling is done in the show listener because the dialog's buttons and title views
        // exist only once it is shown; before that, getButton can return null.
        theDialog.setOnShowListener {

            val okButton: Button? = theDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.text_primary)
            )
            okButton?.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.white)
            )
            val cancelButton: Button? = theDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            cancelButton?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.text_primary)
            )
            cancelButton?.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.white)
            )
            theDialog.findViewById<TextView>(android.R.id.title)?.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_primary
                    )
                )
            theDialog.findViewById<TextView>(android.R.id.message)?.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_primary
                    )
                )
            theDialog.window?.decorView?.findViewById<View>(android.R.id.content)?.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.white)
                )
        }
            // The builder chain only creates the dialog, so the show listener is already in place
            // when this call displays it.
            theDialog.show()

    }

    /**
     * Checks the connection before asking. On OK it navigates to the one-click order screen and
     * posts the close of profitable positions only.
     */
    private fun onCloseAllProfitableClick() {
        if (!GlobalState.connected) {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
        } else {
            val theDialog = AlertDialog.Builder(requireContext(), R.style.AppAlertDialog)
                .setTitle(getString(R.string.dialog_close_all_profitable))
                .setMessage(getString(R.string.close_profitable_confirmation))
                .setPositiveButton("OK") { _, _ ->
                    // Navigate to NewOrderFragment with BTCUSD symbol
                    val args = Bundle().apply {
                        putString("symbol", "BTCUSD")
                        putString("is_one_click", "true")
                    }
                    findNavController().navigate(R.id.newOrderFragment, args)
                    // Posted behind the navigation, as for close all.
                    requireView().post { WebSocketManager.getInstance().closeAllProfitablePositions() }
                }
                .setNegativeButton("Cancel", null)
                .create()
            // Applied once the dialog's views exist, with the same white buttons and content and
            // primary-colored texts as the close-all dialog.
            theDialog.setOnShowListener {

                val okButton: Button? = theDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                okButton?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.text_primary)
                )
                okButton?.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.white)
                )
                val cancelButton: Button? = theDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                cancelButton?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.text_primary)
                )
                cancelButton?.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.white)
                )
                theDialog.findViewById<TextView>(android.R.id.title)?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_primary
                        )
                    )
                theDialog.findViewById<TextView>(android.R.id.message)?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_primary
                        )
                    )
                theDialog.window?.decorView?.findViewById<View>(android.R.id.content)?.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), R.color.white)
                    )
            }


            theDialog.show()
        }
    }

    /**
     * Mirrors onCloseAllProfitableClick but sends the close of losing positions instead.
     */
    private fun onCloseAllLossClick() {
        if (!GlobalState.connected) {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
        } else {
            val theDialog = AlertDialog.Builder(requireContext(), R.style.AppAlertDialog)
                .setTitle(getString(R.string.dialog_close_all_loss))
                .setMessage(getString(R.string.close_loss_confirmation))
                .setPositiveButton("OK") { _, _ ->
                    // Navigate to NewOrderFragment with BTCUSD symbol
                    val args = Bundle().apply {
                        putString("symbol", "BTCUSD")
                        putString("is_one_click", "true")
                    }
                    findNavController().navigate(R.id.newOrderFragment, args)
                    // Posted behind the navigation, as for close all.
                    requireView().post { WebSocketManager.getInstance().closeAllLossPositions() }
                }
                .setNegativeButton("Cancel", null)
                .create()
            // Styled the same way as the other two bulk-close dialogs once its views exist.
            theDialog.setOnShowListener {
                val okButton: Button? = theDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                okButton?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.text_primary)
                )
                okButton?.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.white)
                )
                val cancelButton: Button? = theDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                cancelButton?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.text_primary)
                )
                cancelButton?.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.white)
                )
                theDialog.findViewById<TextView>(android.R.id.title)?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_primary
                        )
                    )
                theDialog.findViewById<TextView>(android.R.id.message)?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_primary
                        )
                    )
                theDialog.window?.decorView?.findViewById<View>(android.R.id.content)?.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), R.color.white)
                    )
            }

            theDialog.show()
        }
    }

    /**
     * Opens a new order for the pending order's symbol through the activity's tab navigation,
     * without the one-click flag that the confirmed actions pass.
     */
    private fun onNewOrderClickForSymbol(symbol: String) {
        val args = Bundle().apply {
            putString("symbol", symbol)
        }
        try {
            mainActivity?.navigateFromTabToOther(R.id.newOrderFragment, args)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Works like onChartClick, using the pending order's symbol.
     */
    private fun onChartClickForPendingOrder(order: Order) {
        try {
            val bundle = Bundle().apply {
                putString("symbol", order.symbol)
                putInt("interval", 60)
            }
            
            // Navigate using Navigation component
            findNavController().navigate(R.id.action_trade_to_chart, bundle)
            
            Toast.makeText(requireContext(), getString(R.string.opening_chart_for_symbol, order.symbol), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.error_opening_chart) + ": ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The position's symbol is passed as it is, so a position without a symbol sends a null
     * "symbol" argument.
     */
    private fun onNewOrderClick(position: Position) {
        val args = Bundle().apply {
            putString("symbol", position.symbol)
        }
        try {
            mainActivity?.navigateFromTabToOther(R.id.newOrderFragment, args)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The flag in the view model decides which form is returned, so any caller that changes the
     * tab must set the flag before calling.
     */
    private fun currentPositionsForDisplay(): List<Position> {
        val allPositions = GlobalState.getOrderedOpenPositions()
        return if (viewModel.isTradesTabSelected) {
            allPositions
        } else {
            aggregatePositionsBySymbol(allPositions)
        }
    }

    /**
     * Groups positions by symbol, with a null symbol grouped under the empty string, and nets the
     * volume with buys positive and sells negative. For example, buy 1.0, sell 0.3 and buy 0.2 on
     * one symbol give 0.9. The net is rounded to the wire's 1/10000 lot, so buy 0.3, sell 0.1 and
     * sell 0.2 give 0.0 rather than -2.8E-17. The result is sorted by symbol.
     */
    private fun aggregatePositionsBySymbol(positions: List<Position>): List<Position> {
        // The sign of each net volume carries the direction that onNetTradeItemClick reads to
        // choose the hedge side.
        return positions
            .groupBy { it.symbol.orEmpty() }
            .map { (symbol, grouped) ->
                val netVolume = Math.round(grouped.sumOf { if (it.isBuyPosition()) it.volume else -it.volume } * 10000) / 10000.0
                // One synthetic net position per symbol, keyed by a negative ticket
                Position(
                    -symbol.hashCode().toLong(),
                    symbol,
                    null,
                    netVolume
                )
            }
            .sortedBy { it.symbol }
    }

    /**
     * After confirmation, hedges a net row by ordering the opposite side for the absolute net
     * volume.
     */
    private fun onNetTradeItemClick(netPos: Position) {
        // Taps that reach here while the trades tab is selected are ignored.
        if (viewModel.isTradesTabSelected) {
            // Net Trades only
            return
        }

        val symbol = netPos.symbol
        if (symbol == null) return
        val netVolume = netPos.volume
        val hedgeVolume = abs(netVolume)

        // Because of the rounding in aggregatePositionsBySymbol, this branch is reached only when
        // buys and sells cancel exactly.
        if (hedgeVolume <= 0) {
            Toast.makeText(requireContext(), getString(R.string.no_net_volume_to_hedge), Toast.LENGTH_SHORT).show()
            return
        }

        // If net is long → sell; if net is short → buy
        val isLongNet = netVolume > 0
        // A net of 0.9 gives SELL 0.9, and a net of -0.5 gives BUY 0.5.
        val sideText = if (isLongNet) "SELL" else "BUY"

        // Ask for confirmation before sending the hedge order
        val detailsVolume = String.format("%.2f", hedgeVolume)
        // The dialog shows the volume to two decimals in the default locale, but the order sends
        // the full value, so a net of 0.1234 reads "0.12" and sends 0.1234. The side text also
        // labels the confirm button.
        AlertDialog.Builder(requireContext(), R.style.AppAlertDialog)
            .setTitle(getString(R.string.hedge_volume_title))
            .setMessage(getString(R.string.hedge_volume_message, sideText, symbol, detailsVolume))
            .setNegativeButton(getString(R.string.cancel_button), null)
            .setPositiveButton(sideText) { _, _ ->
                if (!GlobalState.connected) {
                    // The connection is checked when the side button is pressed; when offline,
                    // nothing is navigated or sent.
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.internet_disconnected),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val args = Bundle().apply {
                        putString("symbol", symbol)
                        putString("is_one_click", "true")
                    }
                    findNavController().navigate(R.id.newOrderFragment, args)
                    // The side code sent is 1 for the sell hedge of a long net and 0 for the buy
                    // hedge of a short net. Posted behind the navigation, so the result screen is
                    // resumed and listening when the trade result comes back.
                    requireView().post {
                        WebSocketManager.getInstance().createNewOrder(
                            symbol,
                            if (isLongNet) 1 else 0,
                            hedgeVolume
                        )
                    }
                }
            }
            .show()
    }

}
