package brarorex.nextgen.states

/**
 * A mail attachment's file name and raw bytes. Equality and hash code
 * compare the byte content rather than the array reference.
 */
data class MailAttachmentEvent(
    val name: String,
    val data: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MailAttachmentEvent) return false
        return name == other.name && data.contentEquals(other.data)
    }

    /**
     * contentHashCode keeps hashing consistent with equals, so attachments with the same name and
     * bytes always hash alike.
     */
    override fun hashCode(): Int = 31 * name.hashCode() + data.contentHashCode()
}
