/*
 * Declares nine data categories as enum constants, from account through saved accounts.
 */
package brarorex.nextgen.states

enum class DataDomain {
    ACCOUNT,
    OPEN_POSITIONS,
    PENDING_ORDERS,
    HISTORY,
    SYMBOLS,
    QUOTES,
    CHART,
    MAILS,
    SAVED_ACCOUNTS
}
