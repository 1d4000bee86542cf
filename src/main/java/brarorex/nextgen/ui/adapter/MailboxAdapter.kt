/*
 * Shows a mailbox as RecyclerView rows. submit replaces the list and redraws everything.
 * onCreateViewHolder inflates a row, and each MailViewHolder looks up its views once.
 * onBindViewHolder passes one Mail to bind, which fills the sender, subject, preview, time and
 * status markers. Tapping a row passes that Mail to the onClick callback.
 */
package brarorex.nextgen.ui.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import brarorex.nextgen.R
import brarorex.nextgen.model.Mail

/**
 * onClick defaults to a no-op, so rows can be tapped even when no handler is given.
 */
class MailboxAdapter(
    private var mails: List<Mail>,
    private val onClick: (Mail) -> Unit = {}
) : RecyclerView.Adapter<MailboxAdapter.MailViewHolder>() {

    // Assigns the new list and redraws every row.
    fun submit(newMails: List<Mail>) {
        mails = newMails
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MailViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_mailbox, parent, false)
        return MailViewHolder(view)
    }

    override fun onBindViewHolder(holder: MailViewHolder, position: Int) {
        holder.bind(mails[position])
    }

    override fun getItemCount(): Int = mails.size

    // It is an inner class so bind can reach the adapter's onClick.
    inner class MailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rowRoot: View = itemView.findViewById(R.id.mail_row_root)
        private val unreadDot: View = itemView.findViewById(R.id.mail_unread_dot)
        private val avatar: TextView = itemView.findViewById(R.id.mail_avatar)
        private val sender: TextView = itemView.findViewById(R.id.mail_sender)
        private val subject: TextView = itemView.findViewById(R.id.mail_subject)
        private val preview: TextView = itemView.findViewById(R.id.mail_preview)
        private val time: TextView = itemView.findViewById(R.id.mail_time)
        private val attachmentIcon: TextView = itemView.findViewById(R.id.mail_attachment_icon)
        private val priorityIcon: TextView = itemView.findViewById(R.id.mail_priority_icon)

        fun bind(mail: Mail) {
            // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows stay
            // aligned.
            unreadDot.visibility = if (mail.isUnread) View.VISIBLE else View.INVISIBLE
            avatar.text = initials(mail.fromName)
            // Only an empty name becomes "Admin"; a whitespace-only name is kept as is.
            sender.text = mail.fromName.ifEmpty { "Admin" }
            sender.setTypeface(null, if (mail.isUnread) Typeface.BOLD else Typeface.NORMAL)

            subject.text = mail.subject
            // Newlines are replaced by spaces so the preview reads as one line.
            preview.text = mail.message.replace("\n", " ")
            time.text = formatTime(mail.createTime)

            attachmentIcon.visibility = if (mail.attachments.isEmpty()) View.GONE else View.VISIBLE
            priorityIcon.visibility = if (mail.isHighPriority) View.VISIBLE else View.GONE

            // The listener is set again on every bind, so a recycled row reports the mail it now
            // shows.
            rowRoot.setOnClickListener { onClick(mail) }
        }

        /**
         * For example, " jane doe " gives "JD", "admin" gives "AD", and a blank name gives "?".
         */
        private fun initials(name: String): String {
            val words = name.trim().split(" ").filter { it.isNotEmpty() }
            return when {
                name.isBlank() -> "?"
                words.size >= 2 -> "${words[0].first()}${words[1].first()}".uppercase(Locale.getDefault())
                else -> name.trim().take(2).uppercase(Locale.getDefault())
            }
        }

        private fun formatTime(epochSeconds: Long): String {
            // Zero or negative timestamps show no time.
            if (epochSeconds <= 0L) return ""

            val mailCalendar = Calendar.getInstance().apply {
                // The timestamp is in seconds, so it is multiplied by 1000 for Calendar and Date.
                timeInMillis = epochSeconds * 1000
            }
            val today = Calendar.getInstance()

            val isToday = today.get(Calendar.YEAR) == mailCalendar.get(Calendar.YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) == mailCalendar.get(Calendar.DAY_OF_YEAR)

            // The clone leaves today unchanged. Calendar.add also rolls the year, so on January 1
            // this gives December 31 of the year before.
            val yesterday = (today.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, -1)
            }
            val isYesterday = yesterday.get(Calendar.YEAR) == mailCalendar.get(Calendar.YEAR) &&
                    yesterday.get(Calendar.DAY_OF_YEAR) == mailCalendar.get(Calendar.DAY_OF_YEAR)

            val mailDate = Date(epochSeconds * 1000)
            return when {
                // Today's mail shows a 12-hour time such as "09:05 PM". Older mail, and any
                // future-dated mail, shows a short date such as "Mar 4".
                isToday -> SimpleDateFormat("hh:mm a", Locale.getDefault()).format(mailDate)
                isYesterday -> "Yesterday"
                else -> SimpleDateFormat("MMM d", Locale.getDefault()).format(mailDate)
            }
        }
    }
}
