/*
 * Holds one platform message as a mutable data class, with computed properties that read its
 * status, priority and attachment paths on each access.
 */
package brarorex.nextgen.model

/**
 * Represents a mail/message in the trading platform
 */
data class Mail(
    var id: Long = 0,
    var fromLogin: Long = 0,
    var fromName: String = "",
    var toLogin: Long = 0,
    var toName: String = "",
    var subject: String = "",
    var message: String = "",
    var priority: Int = 0, // 1=High
    var readReceipt: Boolean = false,
    var attachments: MutableList<String> = mutableListOf(),
    var status: Int = 0, // 0=Unread
    var createTime: Long = 0
) {
    // Convenience properties
    val isUnread: Boolean get() = status == 0
    val isHighPriority: Boolean get() = priority == 1
    /**
     * Keeps only the text after the last slash of either kind, so a/b\c.txt becomes c.txt.
     */
    val attachmentNames: List<String> get() = attachments.map { path ->
        path.substringAfterLast('/').substringAfterLast('\\')
    }
}
