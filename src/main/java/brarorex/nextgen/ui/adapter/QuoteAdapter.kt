/*
 * Feeds a RecyclerView with quote rows in one of two layouts, a compact price row or a trading row
 * with sell and buy buttons and a volume field, chosen for all rows at once by the one-click flag.
 * The full data sits in both quotes and originalQuotes, and an optional filtered list is rebuilt
 * from originalQuotes whenever the trimmed search query is set or the data is replaced. Counting,
 * binding and id lookup all read the filtered list when it exists and the full list otherwise.
 * Single-symbol updates patch every list and notify only the visible row. Row actions go to the
 * host through OnQuoteActionListener, and with no listener set, taps do nothing.
 */
package brarorex.nextgen.ui.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import brarorex.nextgen.R
import brarorex.nextgen.model.Quote
import brarorex.nextgen.util.DateFormatter

/**
 * Адаптер для отображения котировок
 */
class QuoteAdapter(
    private var quotes: List<Quote>
) : RecyclerView.Adapter<QuoteAdapter.QuoteViewHolder>() {
    
    /**
     * The only two view types; which one is used depends on the one-click flag, not on the row's
     * data.
     */
    companion object {
        private const val VIEW_TYPE_SIMPLE = 0
        private const val VIEW_TYPE_DETAILED = 1
    }
    
    init {
        // Stable ids can only be switched on while the adapter has no observers, so this is done
        // at construction, before any RecyclerView attaches.
        setHasStableIds(true)
    }
    
    override fun getItemId(position: Int): Long {
        // Ids come from the symbol's hash so rows keep their identity across the full refreshes
        // this adapter uses; a row with no symbol, or a position past the end, falls back to its
        // position.
        return (filteredQuotes ?: quotes).getOrNull(position)?.symbol?.hashCode()?.toLong() ?: position.toLong()
    }
    
    // Оригинальный list для сохранения всех данных без фильтрации
    private var originalQuotes: List<Quote> = quotes
    /**
     * Null means no filter; a non-null empty list means a query is active that matched nothing, so
     * zero rows are shown.
     */
    private var filteredQuotes: List<Quote>? = null
    
    interface OnQuoteActionListener {
        fun onSymbolLongPress(quote: Quote)
        fun onBuyClick(quote: Quote, volume: Double)
        fun onSellClick(quote: Quote, volume: Double)
    }

    
    private var listener: OnQuoteActionListener? = null
    /**
     * Picks the layout for every row and is also handed to each bind call.
     */
    private var oneClickEnabled: Boolean = false
    
    fun setOnQuoteActionListener(listener: OnQuoteActionListener) {
        this.listener = listener
    }
    
    fun setOneClickEnabled(enabled: Boolean) {
        // Every row's view type comes from this flag alone, so a full refresh is needed for
        // RecyclerView to drop holders of the old layout and create ones of the new layout.
        this.oneClickEnabled = enabled
        notifyDataSetChanged() // Перерисовываем все элементы при изменении режима
    }
    
    fun isOneClickEnabled(): Boolean {
        return oneClickEnabled
    }
    
    override fun getItemViewType(position: Int): Int {
        // Returns the same type for every position.
        return if (oneClickEnabled) VIEW_TYPE_DETAILED else VIEW_TYPE_SIMPLE
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuoteViewHolder {
        val layoutId = if (viewType == VIEW_TYPE_DETAILED) {
            R.layout.item_quote_detailed
        } else {
            R.layout.item_quote
        }
        
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutId, parent, false)
        
        // The holder must match the inflated layout, because each holder looks up view ids that
        // only its own layout contains.
        return if (viewType == VIEW_TYPE_DETAILED) {
            DetailedQuoteViewHolder(view)
        } else {
            SimpleQuoteViewHolder(view)
        }
    }
    
    override fun onBindViewHolder(holder: QuoteViewHolder, position: Int) {
        // Uses the same list as getItemCount, so positions index into the filtered rows while a
        // filter is active.
        val list = filteredQuotes ?: quotes
        // Защита от IndexOutOfBounds
        if (position >= 0 && position < list.size) {
            // A position outside the list binds nothing and leaves the holder's previous contents
            // in place.
            val quote = list[position]
            holder.bind(quote, listener, oneClickEnabled)
        }
    }
    
    override fun getItemCount(): Int {
        return (filteredQuotes ?: quotes).size
    }
    
    /**
     * Both references are replaced together. A non-null filter can only come from a non-empty
     * stored query, so reapplying it rebuilds the filtered rows from the new data and refreshes
     * the whole list.
     */
    fun updateQuotes(newQuotes: List<Quote>) {
        originalQuotes = newQuotes
        quotes = newQuotes
        // Если есть активный фильтр, переприменяем его к новым данным
        if (filteredQuotes != null) {
            applyFilter(filteredQuotesQuery) 
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * Обновление одной котировки без полной перерисовки списка
     */
    fun updateQuoteBySymbol(symbol: String, newQuote: Quote) {
        // Example: with the filter "usd" active, updating EURUSD at full index 3 and filtered
        // index 1 notifies position 1; with no filter, it notifies position 3.
        var updated = false
        var indexUpdated = -1
        
        // Сначала обновляем в оригинальном списке (источник правды)
        val originalIndex = originalQuotes.indexOfFirst { it.symbol == symbol }
        // A symbol not in the full list is not added, and nothing changes in the full lists.
        if (originalIndex >= 0) {
            // The list is copied and the reference swapped, since the stored lists are read-only
            // List values.
            val newOriginal = originalQuotes.toMutableList()
            newOriginal[originalIndex] = newQuote
            originalQuotes = newOriginal
            
            // quotes must track originalQuotes, because getItemCount and binding read quotes once
            // no filter is active.
            quotes = newOriginal
            if (filteredQuotes == null) {
                indexUpdated = originalIndex
                updated = true
            }
        }
        
        // Если есть активный фильтр, нужно также обновить в отфильтрованном списке
        filteredQuotes?.let { filteredList ->
            val filteredIndex = filteredList.indexOfFirst { it.symbol == symbol }
            // When a filter is active, the visible position is the index in the filtered list, so
            // it overrides the original index. A symbol hidden by the filter updates only
            // the full lists and notifies nothing.
            if (filteredIndex >= 0) {
                val newFiltered = filteredList.toMutableList()
                newFiltered[filteredIndex] = newQuote
                filteredQuotes = newFiltered
                indexUpdated = filteredIndex
                updated = true
            }
        }
        
        // Nothing is notified when the symbol is missing from every list that is on screen.
        if (updated) {
            notifyItemChanged(indexUpdated)
        }
    }
    
    // Текущий поисковый запрос; фильтр применяется без изменения основных данных
    private var filteredQuotesQuery: String = ""
    
    fun setSearchQuery(query: String) {
        // Trimming makes a whitespace-only query clear the filter, like an empty one.
        filteredQuotesQuery = query.trim()
        applyFilter(filteredQuotesQuery)
    }
    
    private fun applyFilter(query: String) {
        if (query.isEmpty()) {
            // Clearing the filter shows the full list again.
            filteredQuotes = null
            notifyDataSetChanged()
            return
        }
        val lowerQuery = query.lowercase(Locale.getDefault())
        // Filtering always starts from originalQuotes, not from the previous result, so a wider
        // query brings back rows. Matching is a case-insensitive substring test, so "usd" keeps
        // EURUSD and USDJPY; rows with a null symbol never match.
        filteredQuotes = originalQuotes.filter { 
            it.symbol?.lowercase(Locale.getDefault())?.contains(lowerQuery) == true 
        }
        notifyDataSetChanged()
    }
    
    /**
     * Shared base so onCreateViewHolder can return either layout's holder and onBindViewHolder can
     * bind it through one call.
     */
    abstract class QuoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(quote: Quote?, listener: OnQuoteActionListener?, oneClickEnabled: Boolean)
        
        /**
         * Форматирует цену, выделяя последнюю цифру (пипсетку)
         */
        protected fun formatPrice(price: Double, digits: Int): Pair<String, String> {
            // Example: price 1.23456 with 5 digits gives "1.23456", split into "1.2345" and "6";
            // the default locale may use a comma as separator. Both holders pass at least 2
            // digits, so the string is longer than one character.
            val formatted = String.format(Locale.getDefault(), "%.${digits}f", price)
            val mainPart = if (formatted.length > 1) {
                formatted.substring(0, formatted.length - 1)
            } else {
                formatted
            }
            val pips = formatted.lastOrNull()?.toString() ?: "0"
            return Pair(mainPart, pips)
        }
    }
    
    /**
     * Read-only row: time, symbol, flag pair, spread, bid and ask split into main part and last
     * digit, plus the low and high.
     */
    class SimpleQuoteViewHolder(itemView: View) : QuoteViewHolder(itemView) {
        private val tvTime: TextView = itemView.findViewById(R.id.quote_time)
        private val tvSymbol: TextView = itemView.findViewById(R.id.quote_symbol)
        private val tvFlag: TextView = itemView.findViewById(R.id.tv_flag)
        private val tvBidPrice: TextView = itemView.findViewById(R.id.quote_bid_price)
        private val tvBidLastDigit: TextView = itemView.findViewById(R.id.quote_bid_last_digit)
        private val tvBidLow: TextView = itemView.findViewById(R.id.quote_bid_low)
        private val tvSpreadValue: TextView = itemView.findViewById(R.id.quote_spread_value)
        private val tvAskPrice: TextView = itemView.findViewById(R.id.quote_ask_price)
        private val tvAskLastDigit: TextView = itemView.findViewById(R.id.quote_ask_last_digit)
        private val tvAskHigh: TextView = itemView.findViewById(R.id.quote_ask_high)
        
        override fun bind(quote: Quote?, listener: OnQuoteActionListener?, oneClickEnabled: Boolean) {
            if (quote == null) return
            
            try {
                // Время
                tvTime.text = DateFormatter.formatTimeFromEpoch(quote.serverTime)
                
                // Символ
                tvSymbol.text = quote.symbol ?: "N/A"
                
                // Флаг (эмодзи)
                tvFlag.text = quote.symbol?.let { getTextFlag(it) }
                
                // Спред
                tvSpreadValue.text = String.format("%d", quote.spread)
                
                // BID цена с выделением последней цифры
                // Гарантируем минимум 2 цифры после запятой
                val digits = maxOf(2, minOf(8, quote.digits))
                // The digit count is clamped to 2..8: 0 becomes 2, 10 becomes 8, and 5 stays 5.
                // Bid, ask, low and high all use it.
                val (bidMain, bidPips) = formatPrice(quote.bid, digits)
                tvBidPrice.text = bidMain
                tvBidLastDigit.text = bidPips
                
                // BID Low
                val bidLow = if (quote.bid_low > 0) quote.bid_low else quote.low
                // A bid_low that is zero or negative falls back to the quote's low; ask_high falls
                // back to high the same way below.
                tvBidLow.text = String.format(Locale.getDefault(), "%.${digits}f", bidLow)
                
                // ASK цена с выделением последней цифры
                val (askMain, askPips) = formatPrice(quote.ask, digits)
                tvAskPrice.text = askMain
                tvAskLastDigit.text = askPips
                
                // ASK High
                val askHigh = if (quote.ask_high > 0) quote.ask_high else quote.high
                tvAskHigh.text = String.format(Locale.getDefault(), "%.${digits}f", askHigh)
                
            } catch (e: Exception) {
                // A failure part way through leaves the earlier views updated and the later ones
                // showing the previous bind; the click listeners below are outside the try and are
                // still attached.
                Log.e("QuoteAdapter", "Error binding quote: ${quote.symbol}", e)
            }
            
            // Общий слушатель для кликов
            itemView.setOnLongClickListener {
                listener?.onSymbolLongPress(quote)
                true
            }
            
            itemView.setOnClickListener {
                listener?.onSymbolLongPress(quote)
            }
        }

        /**
         * Upper-cases the code, keeps at most two letters, and shifts each letter's code by a
         * fixed offset into a character built by Character.toChars, joining the results.
         */
        private fun countryFlag(code2: String): String {
            return code2.uppercase()
                .take(2)
                .map { char ->
                    Character.toChars(127397 + char.code).concatToString()
                }
                .joinToString("")
        }

        private fun currencyFlag(currency: String?): String {
            val map = mapOf(
                "USD" to "US",
                "EUR" to "EU",
                "GBP" to "GB",
                "JPY" to "JP",
                "CHF" to "CH",
                "AUD" to "AU",
                "CAD" to "CA",
                "NZD" to "NZ",
                "CNY" to "CN"
            )
            // A currency missing from the map, or null, gets the single fallback symbol instead of
            // a flag.
            val code2 = map[currency?.uppercase()] ?: ""
            return if (code2.isNotEmpty()) countryFlag(code2) else "💰"
        }

        private fun getTextFlag(symbol: String): String {
            // The first six characters are read as two three-letter codes: "EURUSD" gives the EUR
            // flag followed by the USD flag, and "XAUUSD" gives the fallback followed by the USD
            // flag. Shorter symbols get a double fallback.
            if (symbol.length < 6) return "💰💰"
            val base = symbol.substring(0, 3)
            val quote = symbol.substring(3, 6)
            return currencyFlag(base) + currencyFlag(quote)
        }
    }
    
    /**
     * Trading row: sell and buy buttons carrying bid and ask, a volume field with minus and plus
     * buttons, and the low and high.
     */
    class DetailedQuoteViewHolder(itemView: View) : QuoteViewHolder(itemView) {
        private val tvSpreadValue: TextView = itemView.findViewById(R.id.detail_spread_value)
        private val tvSymbol: TextView = itemView.findViewById(R.id.detail_symbol)
        private val tvTime: TextView = itemView.findViewById(R.id.detail_time)
        private val btnSell: Button = itemView.findViewById(R.id.detail_btn_sell)
        private val btnBuy: Button = itemView.findViewById(R.id.detail_btn_buy)
        private val tvLowPrice: TextView = itemView.findViewById(R.id.detail_low_price)
        private val tvHighPrice: TextView = itemView.findViewById(R.id.detail_high_price)
        private val etVolume: EditText = itemView.findViewById(R.id.detail_volume_input)
        private val btnMinus: Button = itemView.findViewById(R.id.detail_btn_minus)
        private val btnPlus: Button = itemView.findViewById(R.id.detail_btn_plus)
        
        /**
         * Listeners are set again on every bind and capture this quote, so a click acts on the
         * quote from the latest bind of this holder.
         */
        override fun bind(quote: Quote?, listener: OnQuoteActionListener?, oneClickEnabled: Boolean) {
            if (quote == null) return
            
            try {
                // Гарантируем минимум 2 цифры после запятой
                val digits = maxOf(2, minOf(8, quote.digits))
                
                // Спред
                tvSpreadValue.text = String.format("%02d", quote.spread)
                
                // Символ
                tvSymbol.text = quote.symbol ?: "N/A"
                
                // Время
                tvTime.text = DateFormatter.formatTimeFromEpoch(quote.serverTime)
                
                // BID цена с разметкой (sell)
                val (bidMain, bidPips) = formatPrice(quote.bid, digits)
                // The button shows the whole price, main part and last digit joined, below its
                // label.
                btnSell.text = "sell\n$bidMain$bidPips"
                btnSell.setOnClickListener {
                    // The volume is read when the button is clicked. The comma is replaced because
                    // the plus and minus buttons write the volume in the default locale. A blank or
                    // unreadable volume sends nothing.
                    listener?.onSellClick(quote, etVolume.text.toString().replace(',', '.').toDoubleOrNull() ?: return@setOnClickListener)
                }
                
                // ASK цена с разметкой (buy)
                val (askMain, askPips) = formatPrice(quote.ask, digits)
                btnBuy.text = "buy\n$askMain$askPips"
                btnBuy.setOnClickListener {
                    listener?.onBuyClick(quote, etVolume.text.toString().replace(',', '.').toDoubleOrNull() ?: return@setOnClickListener)
                }
                
                // Low & High
                val low = if (quote.bid_low > 0) quote.bid_low else quote.low
                tvLowPrice.text = String.format(Locale.getDefault(), "%.${digits}f", low)
                
                val high = if (quote.ask_high > 0) quote.ask_high else quote.high
                tvHighPrice.text = String.format(Locale.getDefault(), "%.${digits}f", high)
                
                // Quick volume buttons
                btnMinus.setOnClickListener {
                    // A blank or unreadable volume counts as 0.01. The result never drops below
                    // 0.01: "0.05" becomes 0.04, and "0.01" stays 0.01.
                    val current = etVolume.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.01
                    val newVolume = maxOf(0.01, current - 0.01)
                    etVolume.setText(String.format(Locale.getDefault(), "%.2f", newVolume))
                }
                
                btnPlus.setOnClickListener {
                    val current = etVolume.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.01
                    // There is no upper limit; a blank field becomes 0.02.
                    val newVolume = current + 0.01
                    etVolume.setText(String.format(Locale.getDefault(), "%.2f", newVolume))
                }
                
            } catch (e: Exception) {
                Log.e("QuoteAdapter", "Error binding detailed quote: ${quote.symbol}", e)
            }
            
            // Длинное нажатие - просто как в Simple
            itemView.setOnLongClickListener {
                listener?.onSymbolLongPress(quote)
                true
            }
        }
    }
}
