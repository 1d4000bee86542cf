// Stand-in for the broker's trade server (which can't be had): symbols and their moving prices.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** One symbol of data/symbols.json; [wire] is the object res 8 sends (without the "standin" part). */
internal class Sym(val wire: JsonObject, params: JsonObject) {
    val name: String = wire["symbol"].asString
    val digits = wire["digits"].asInt
    val contractSize = wire["c_size"].asDouble
    val minVol = wire["min_vol"].asLong
    val maxVol = wire["max_vol"].asLong
    val stepVol = wire["step_vol"].asLong
    val point = 10.0.pow(-digits)
    val spread = wire["spread"].asInt * point
    val start = params["start"].asDouble
    val volatility = params["volatility"]?.asDouble ?: 1.0
    val marginRate = params["margin_rate"]?.asDouble ?: 1.0
    val seed = name.hashCode().toLong()

    fun round(price: Double): Double = BigDecimal(price).setScale(digits, RoundingMode.HALF_UP).toDouble()
    fun format(price: Double): String = "%.${digits}f".format(java.util.Locale.US, price)
}

internal class Tick(val sym: Sym, val bid: Double, val ask: Double, val timeMillis: Long)

/**
 * Prices are a deterministic function of time (smooth value noise over several periods around the
 * start price, so bounded), so ticks and candles of any range agree with each other.
 */
internal class Market(symbolsJson: JsonArray) {
    val symbols: Map<String, Sym> = symbolsJson.map { it.asJsonObject }.associate { obj ->
        val wire = obj.deepCopy().also { it.remove("standin") }
        val sym = Sym(wire, obj.getAsJsonObject("standin") ?: JsonObject())
        sym.name to sym
    }

    /** The last quotes sent; trades fill at these. */
    val last = ConcurrentHashMap<String, Tick>()
    private val dayHigh = ConcurrentHashMap<String, Double>()
    private val dayLow = ConcurrentHashMap<String, Double>()
    @Volatile private var day = -1L

    // (period in seconds, relative amplitude)
    private val octaves = listOf(
        259200.0 to 0.02, 86400.0 to 0.008, 14400.0 to 0.004, 3600.0 to 0.002,
        900.0 to 0.001, 120.0 to 0.0005, 20.0 to 0.00025, 1.0 to 0.00012
    )

    fun bidAt(sym: Sym, seconds: Double): Double {
        var x = 0.0
        octaves.forEachIndexed { i, (period, amp) -> x += amp * noise(sym.seed * 31 + i, seconds / period) }
        return sym.round(sym.start * (1 + sym.volatility * x))
    }

    private fun noise(seed: Long, x: Double): Double {
        val i = floor(x).toLong()
        val f = x - i
        val u = f * f * (3 - 2 * f)
        val a = hash(seed, i)
        return a + (hash(seed, i + 1) - a) * u
    }

    // SplitMix64 of (seed, i), mapped to [-1, 1)
    private fun hash(seed: Long, i: Long): Double {
        var z = seed * -7046029254386353131L + i * -4658895280553007687L
        z = (z xor (z ushr 30)) * -4658895280553007687L
        z = (z xor (z ushr 27)) * -7723592293110705685L
        z = z xor (z ushr 31)
        return (z ushr 11).toDouble() / (1L shl 53) * 2 - 1
    }

    /** Moves every symbol to [nowMillis], keeps the day's high/low, and returns the new ticks. */
    fun tick(nowMillis: Long): List<Tick> {
        val today = nowMillis / 86_400_000L
        if (today != day) {
            day = today
            for (sym in symbols.values) {
                val startOfDay = today * 86400
                val samples = (startOfDay..nowMillis / 1000 step 60).map { bidAt(sym, it.toDouble()) }
                dayHigh[sym.name] = samples.max()
                dayLow[sym.name] = samples.min()
            }
        }
        return symbols.values.map { sym ->
            val bid = bidAt(sym, nowMillis / 1000.0)
            dayHigh[sym.name] = max(dayHigh[sym.name] ?: bid, bid)
            dayLow[sym.name] = min(dayLow[sym.name] ?: bid, bid)
            Tick(sym, bid, sym.round(bid + sym.spread), nowMillis).also { last[sym.name] = it }
        }
    }

    /** A res 2 message for [t]. */
    fun tickMessage(t: Tick): Map<String, Any?> {
        val s = t.sym
        val high = dayHigh[s.name] ?: t.bid
        val low = dayLow[s.name] ?: t.bid
        return linkedMapOf(
            "res_code" to 2, "symbol" to s.name, "bid" to t.bid, "ask" to t.ask, "last" to t.bid,
            "volume" to 0, "timestamp" to t.timeMillis / 1000, "server_time" to t.timeMillis / 1000,
            "high" to high, "low" to low, "bid_high" to high, "bid_low" to low,
            "ask_high" to s.round(high + s.spread), "ask_low" to s.round(low + s.spread),
            "digits" to s.digits, "min_vol" to s.minVol, "max_vol" to s.maxVol, "step_vol" to s.stepVol
        )
    }

    /**
     * Bid candles of [intervalMinutes] (40001 = one month) covering [from, to] (epoch seconds, to <= 0
     * meaning now), each sampled from the same price path as the ticks; at most [limit], the latest kept.
     */
    fun candles(sym: Sym, from: Long, to: Long, intervalMinutes: Int, limit: Int = 3000): List<Map<String, Any>> {
        val now = System.currentTimeMillis() / 1000
        val end = if (to <= 0 || to > now) now else to
        val starts = ArrayList<Long>()
        if (intervalMinutes == 40001) {
            var m = Instant.ofEpochSecond(max(from, 0)).atZone(ZoneOffset.UTC).toLocalDate().withDayOfMonth(1)
            while (m.atStartOfDay(ZoneOffset.UTC).toEpochSecond() <= end) {
                starts.add(m.atStartOfDay(ZoneOffset.UTC).toEpochSecond())
                m = m.plusMonths(1)
            }
        } else {
            val len = max(intervalMinutes, 1) * 60L
            val first = max(from, end - len * limit) / len * len
            var t = first
            while (t <= end) { starts.add(t); t += len }
        }
        val list = starts.takeLast(limit)
        return list.mapIndexed { i, t0 ->
            val t1 = min((if (i + 1 < list.size) list[i + 1] else t0 + candleLength(t0, intervalMinutes)) - 1, now)
            val prices = (0..SAMPLES).map { bidAt(sym, t0 + (t1 - t0) * it / SAMPLES.toDouble()) }
            linkedMapOf("x" to t0, "open" to prices.first(), "high" to prices.max(), "low" to prices.min(), "close" to prices.last())
        }
    }

    private companion object { const val SAMPLES = 48 }

    private fun candleLength(t0: Long, intervalMinutes: Int): Long =
        if (intervalMinutes == 40001) {
            val d = Instant.ofEpochSecond(t0).atZone(ZoneOffset.UTC).toLocalDate()
            d.plusMonths(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond() - t0
        } else max(intervalMinutes, 1) * 60L
}
