/*
 * Shows one mail taken from shared state by the id passed in the arguments, and lists its
 * attachments with a download action per row plus a download-all action. A download only sends a
 * request over the WebSocket manager; the bytes come back later through the protocol listener
 * callback. That callback is registered in onResume and cleared in onPause, so replies arrive only
 * while the screen is visible. Each received attachment is written to an app-private downloads
 * folder and offered to other apps through a FileProvider URI and a chooser.
 */
package brarorex.nextgen.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import brarorex.nextgen.R
import brarorex.nextgen.model.Mail
import brarorex.nextgen.network.ProtocolListener
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.PreferencesManager

/**
 * Full message view with attachments.
 */
class MailDetailFragment : Fragment(), ProtocolListener {
    /**
     * Null when the id is not found, in which case bind and downloads return at once and the
     * layout keeps its defaults.
     */
    private var mail: Mail? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mail_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument becomes 0L, which is then looked up like any other id.
        val id = arguments?.getLong("mailId") ?: 0L
        mail = GlobalState.mails[id]

        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener { requireActivity().onBackPressed() }
        bind(view)
    }

    override fun onResume() {
        super.onResume()
        WebSocketManager.getInstance().setProtocolListener(this)
        PreferencesManager.getInstance().setLastFragment(R.id.mailboxListFragment)
    }

    override fun onPause() {
        super.onPause()
        WebSocketManager.getInstance().setProtocolListener(null)
    }

    private fun bind(v: View) {
        val m = mail ?: return
        v.findViewById<TextView>(R.id.detail_avatar).text = initials(m.fromName)
        v.findViewById<TextView>(R.id.detail_sender).text = m.fromName.ifEmpty { "Admin" }
        // Falls back to the numeric login when the recipient has no name.
        v.findViewById<TextView>(R.id.detail_to).text = "To: " + if (m.toName.isNotEmpty()) m.toName else m.toLogin.toString()
        v.findViewById<TextView>(R.id.detail_date).text = formatDate(m.createTime)
        v.findViewById<TextView>(R.id.detail_subject).text = m.subject
        v.findViewById<TextView>(R.id.detail_body).text = m.message
        v.findViewById<TextView>(R.id.detail_priority).visibility = if (m.isHighPriority) View.VISIBLE else View.GONE

        val card = v.findViewById<LinearLayout>(R.id.detail_attachments_card)
        val box = v.findViewById<LinearLayout>(R.id.detail_attachments_container)
        val title = v.findViewById<TextView>(R.id.detail_attachments_title)
        val downloadAll = v.findViewById<TextView>(R.id.detail_download_all)
        val names = m.attachmentNames
        if (names.isEmpty()) {
            card.visibility = View.GONE
        } else {
            card.visibility = View.VISIBLE
            title.text = "📎 " + getString(R.string.mail_attachments) + " (" + names.size + ")"
            // Clears rows from an earlier bind so they are not added twice.
            box.removeAllViews()
            names.forEachIndexed { index, name ->
                val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_mail_attachment, box, false)
                row.findViewById<TextView>(R.id.attachment_name).text = name
                // Each row captures its own index, which is the position the server is asked for.
                row.findViewById<TextView>(R.id.attachment_download).setOnClickListener { downloadAttachment(index) }
                box.addView(row)
            }
            // Sends one request per attachment; each reply arrives separately and opens its own
            // chooser.
            downloadAll.setOnClickListener { for (i in names.indices) downloadAttachment(i) }
        }
    }

    private fun downloadAttachment(index: Int) {
        val m = mail ?: return
        Toast.makeText(requireContext(), "Downloading...", Toast.LENGTH_SHORT).show()
        // Returns at once; the file arrives later through onMailAttachmentReceived, which only
        // gets called while this fragment is the registered listener.
        WebSocketManager.getInstance().downloadMailAttachment(m.id, index)
    }

    override fun onMailAttachmentReceived(name: String, data: ByteArray) {
        // Hops onto the view's thread; if the view is already gone the data is dropped.
        view?.post {
            // The fragment may have been detached between posting and running, and requireContext
            // would then throw.
            if (!isAdded) return@post
            saveAndOpen(name, data)
        }
    }

    private fun saveAndOpen(name: String, data: ByteArray) {
        var written = false
        try {
            val dir = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mail")
            dir.mkdirs()
            // Keep only the last path segment so a received name cannot leave the mail folder
            val file = File(dir, File(name).name)
            // A file of the same name from an earlier download is overwritten.
            FileOutputStream(file).use { it.write(data) }
            written = true

            // The authority must match a FileProvider declared for this package, or this call
            // throws and only the saved message is shown.
            val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeFor(name))
                // Lets the receiving app read the content URI without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(Intent.createChooser(intent, "Open " + name))
        } catch (e: Exception) {
            // Any failure, in writing or in opening, ends here. The file stays on disk if the
            // write had already finished, and only then is it reported as saved.
            val message = if (written) "Saved to app files: " + name else getString(R.string.error_occurred, e.message ?: "Unknown")
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun mimeFor(name: String): String =
        when (name.substringAfterLast('.', "").lowercase(Locale.getDefault())) {
            "pdf" -> "application/pdf"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "csv", "txt" -> "text/plain"
            "doc", "docx" -> "application/msword"
            "xls", "xlsx" -> "application/vnd.ms-excel"
            else -> "*/*"
        }

    /**
     * Two or more words give the first letter of each of the first two, so "sales team" becomes
     * "ST"; one word gives its first two letters, so "admin" becomes "AD"; a blank name gives "?".
     */
    private fun initials(name: String): String {
        val t = name.trim()
        if (t.isEmpty()) return "?"
        val parts = t.split(" ").filter { it.isNotEmpty() }
        return if (parts.size >= 2) (parts[0].first().toString() + parts[1].first()).uppercase(Locale.getDefault())
        else t.take(2).uppercase(Locale.getDefault())
    }

    /**
     * Takes seconds and multiplies by 1000 for Date's milliseconds, so 1700000000 becomes
     * 1700000000000; zero or negative values show as an empty string.
     */
    private fun formatDate(unixSeconds: Long): String {
        if (unixSeconds <= 0) return ""
        return SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault()).format(Date(unixSeconds * 1000))
    }
}
