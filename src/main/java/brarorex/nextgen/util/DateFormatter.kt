package brarorex.nextgen.util

import brarorex.nextgen.states.GlobalState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Every formatter looks up the current account's time zone on each call, so switching account
 * takes effect immediately.
 */
object DateFormatter {

    /**
     * Returns TimeZone from current Account 'timezone' preference.
     * Supports: ID (America/New_York), GMT offset (+08), minute format (+0500), and UTC-prefixed offsets.
     */
    fun getServerTimeZone(): TimeZone {
        // A null account, null timezone or blank value all end up as UTC.
        val rawTz = GlobalState.currentAccount?.timezone?.trim().orEmpty()

        if (rawTz.isEmpty()) {
            return TimeZone.getTimeZone("UTC")
        }
        
        // Handle GMT offset with minutes (e.g., "+05:00")
        val gmtMinutePattern = Regex("^[+-]\\d{2}:\\d{2}$")
        // Handle GMT offset without colon (e.g., "+0500")
        val gmtMinuteNoColonPattern = Regex("^[+-]\\d{4}$")
        // Handle simple GMT offset (e.g., "+08", "-12")
        val gmtOffsetPattern = Regex("^[+-]?\\d{1,2}$")
        
        // The offset patterns are checked before the GMT/UTC prefixes. Examples: "+05:00" becomes
        // "GMT+05:00", "+0500" becomes "GMT+05:00", "8" becomes "GMT+08:00", and "UTC+3" becomes
        // "GMT+3".
        val processedTz = when {
            rawTz.matches(gmtMinutePattern) -> "GMT$rawTz"
            rawTz.matches(gmtMinuteNoColonPattern) -> {
                // Convert "+0500" to "GMT+05:00"
                val sign = rawTz.substring(0, 3)
                val minutes = rawTz.substring(3)
                "GMT$sign:$minutes"
            }
            rawTz.matches(gmtOffsetPattern) -> {
                // Ensure proper format: +08 or -12
                val hours = rawTz.removePrefix("+").removePrefix("-")
                // An offset without a sign is taken as positive.
                val sign = if (rawTz.startsWith("-")) "-" else "+"
                "GMT$sign${hours.padStart(2, '0')}:00"
            }
            rawTz.startsWith("GMT", ignoreCase = true) -> rawTz
            rawTz.startsWith("UTC", ignoreCase = true) -> "GMT" + rawTz.drop(3)
            else -> rawTz
        }

        // TimeZone.getTimeZone returns GMT for an ID it cannot parse.
        val zone = TimeZone.getTimeZone(processedTz)
        // Fall back to UTC when a GMT-style ID was not recognized and resolved to plain GMT
        return if (processedTz.startsWith("GMT", ignoreCase = true) && zone.id == "GMT" && !processedTz.equals("GMT", ignoreCase = true)) {
            TimeZone.getTimeZone("UTC")
        } else {
            zone
        }
    }

    
    // Get current server timezone offset in hours
    fun getServerTimezoneOffsetHours(): Int {
        val tz = getServerTimeZone()
        val offsetMillis = tz.getOffset(System.currentTimeMillis())
        // Integer division truncates toward zero, so +05:30 gives 5 and -03:30 gives -3. The
        // offset includes daylight saving at the current instant.
        return offsetMillis / (1000 * 60 * 60)
    }
    
    // Get current server timezone offset in minutes
    fun getServerTimezoneOffsetMinutes(): Int {
        val tz = getServerTimeZone()
        val offsetMillis = tz.getOffset(System.currentTimeMillis())
        return offsetMillis / (1000 * 60)
    }
    
    // Format date using server timezone
    fun formatDate(timestamp: Long): String {
        // A new SimpleDateFormat is built per call, so no instance of this non-thread-safe class
        // is shared between threads.
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        sdf.timeZone = getServerTimeZone()
        // Expects milliseconds. Values in seconds go through the FromEpoch variants.
        return sdf.format(Date(timestamp))
    }

    /** Use when the time came from a server epoch timestamp */
    fun formatDateFromEpoch(timestamp: Long): String {
        return formatDate(normalizeEpochMillis(timestamp))
    }
    
    // Format date for display in chart (shorter format)
    fun formatDateShort(timestamp: Long): String {
        val sdf = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
        sdf.timeZone = getServerTimeZone()
        return sdf.format(Date(timestamp))
    }

    /** Epoch variant of formatDateShort */
    fun formatDateShortFromEpoch(timestamp: Long): String {
        return formatDateShort(normalizeEpochMillis(timestamp))
    }
    
    // Format time only using server timezone
    fun formatTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        sdf.timeZone = getServerTimeZone()
        return sdf.format(Date(timestamp))
    }

    /** Epoch variant of formatTime */
    fun formatTimeFromEpoch(timestamp: Long): String {
        return formatTime(normalizeEpochMillis(timestamp))
    }
    
    // Format date with custom pattern using server timezone
    fun formatDateWithPatternFromEpoch(timestamp: Long, pattern: String): String {
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        sdf.timeZone = getServerTimeZone()
        return sdf.format(Date(normalizeEpochMillis(timestamp)))
    }
    
    // Format current date with custom pattern
    fun formatNowWithPattern(pattern: String): String {
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        sdf.timeZone = getServerTimeZone()
        return sdf.format(Date(System.currentTimeMillis()))
    }
    
    // Format relative time (e.g., "2 hours ago", "3 days ago")
    fun formatRelativeTime(timestamp: Long): String {
        val normalizedTimestamp = normalizeEpochMillis(timestamp)
        val now = System.currentTimeMillis()
        // A future timestamp gives a negative diff and shows as "just now".
        val diff = now - normalizedTimestamp
        
        return when {
            diff < 60000 -> { // Less than 1 minute
                "just now"
            }
            diff < 3600000 -> { // Less than 1 hour
                val minutes = diff / 60000
                "$minutes ${if (minutes == 1L) "minute ago" else "minutes ago"}"
            }
            diff < 86400000 -> { // Less than 1 day
                val hours = diff / 3600000
                "$hours ${if (hours == 1L) "hour ago" else "hours ago"}"
            }
            diff < 604800000 -> { // Less than 1 week
                val days = diff / 86400000
                "$days ${if (days == 1L) "day ago" else "days ago"}"
            }
            else -> {
                // For older dates, show formatted date
                formatDateShort(normalizedTimestamp)
            }
        }
    }

    // Timestamps below 100000000000 are taken as seconds and converted to milliseconds
    fun normalizeEpochMillis(timestamp: Long): Long {
        // For example, 1700000000 becomes 1700000000000. Zero and negative values are returned
        // unchanged.
        return if (timestamp in 1..99_999_999_999L) timestamp * 1000L else timestamp
    }
}
