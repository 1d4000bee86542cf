package brarorex.nextgen.states

/**
 * Data class for trade operation results
 */
data class TradeResultEvent(
    val status: Int,
    val message: String?,
    val orderId: Long = 0,
    val success: Boolean = false
)
