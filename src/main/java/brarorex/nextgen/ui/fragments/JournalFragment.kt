/*
 * Shows today's journal text from shared state under a dated title, lets the user copy whatever
 * log is on screen, and lets them swap in an earlier day's log read from the app's documents
 * folder. All three buttons are wired in onViewCreated. The date popup is rebuilt from a fresh
 * directory listing on every tap, and each menu item's id is its index in that sorted listing, so
 * a pick maps straight back to its file. Resuming records this screen as the last fragment shown.
 */
package brarorex.nextgen.ui.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.io.File
import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager

class JournalFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_journal, container, false)
    }

    override fun onResume() {
        super.onResume()
        PreferencesManager.getInstance().setLastFragment(R.id.journalFragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tvLogTitle = view.findViewById<TextView>(R.id.tv_log_title)
        val tvLogContent = view.findViewById<TextView>(R.id.tv_log_content)
        val btnCopy = view.findViewById<Button>(R.id.btn_copy)

        // Same day-month-year form as the file names the date popup lists.
        val today = DateFormatter.formatNowWithPattern("dd-MM-yyyy")
        tvLogTitle.text = getString(R.string.date_log_label, today)

        tvLogContent.text = GlobalState.getJournalText()

        btnCopy.setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies what the content view shows now, so after a date pick it copies that older
            // file rather than the shared journal text.
            val clip = ClipData.newPlainText("journal", tvLogContent.text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(requireContext(), getString(R.string.log_copied), Toast.LENGTH_LONG).show()
        }

        val btnClose = view.findViewById<ImageButton>(R.id.btn_close_symbol_select)
        btnClose.setOnClickListener {
            (activity as MainActivity).navigateFromOtherToTab(R.id.quotesFragment)
        }

        val btnSelectDate = view.findViewById<ImageButton>(R.id.btn_select_date)
        btnSelectDate.setOnClickListener { v ->
            val popup = PopupMenu(requireContext(), v)

            // This can be null when external storage is unavailable; the listing then falls back
            // to an empty list and the popup opens with no items.
            val journalDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)

            // Daily journal files named dd-MM-yyyy.txt, newest date first (compared as yyyyMMdd)
            val logFiles = journalDir?.listFiles { _, name ->
                name.matches(Regex("\\d{2}-\\d{2}-\\d{4}\\.txt"))
            }?.sortedByDescending { it.name.substring(6, 10) + it.name.substring(3, 5) + it.name.substring(0, 2) } ?: emptyList()

            // Id and order both equal the sorted index, e.g. 01-02-2024.txt (key 20240201) gets
            // index 0 above 31-12-2023.txt (key 20231231), and the click handler reads the file
            // back by that id.
            logFiles.forEachIndexed { index, file ->
                popup.menu.add(0, index, index, file.name)
            }

            popup.setOnMenuItemClickListener { menuItem ->
                val selectedFile = logFiles[menuItem.itemId]
                tvLogTitle.text = "Log for: ${selectedFile.name}"
                // Reads the whole file at once on the UI thread.
                tvLogContent.text = selectedFile.readText()
                true
            }

            popup.show()
        }
    }
}
