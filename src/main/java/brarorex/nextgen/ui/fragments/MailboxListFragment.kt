package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import brarorex.nextgen.R
import brarorex.nextgen.model.Mail
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.DataDomain
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.MailboxAdapter
import brarorex.nextgen.util.PreferencesManager

/**
 * The account's mails, newest first. Opening the screen asks the server for the mailbox; tapping a
 * mail asks it to mark the mail read and opens MailDetailFragment.
 */
class MailboxListFragment : Fragment() {
    private lateinit var mailboxAdapter: MailboxAdapter
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The reply (res_code 120) replaces GlobalState.mails and bumps the MAILS revision.
        WebSocketManager.getInstance().requestMailbox()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mailbox_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyText = view.findViewById(R.id.mailbox_empty)
        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener { requireActivity().onBackPressed() }

        mailboxAdapter = MailboxAdapter(emptyList()) { mail -> openMail(mail) }
        view.findViewById<RecyclerView>(R.id.mailbox_recycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = mailboxAdapter
        }

        // The StateFlow hands over its current value at once, so this also fills the first list.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                GlobalState.revisionOf(DataDomain.MAILS).collect { reloadMails() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        PreferencesManager.getInstance().setLastFragment(R.id.mailboxListFragment)
    }

    private fun reloadMails() {
        val mails = GlobalState.mails.values.sortedWith(compareByDescending<Mail> { it.createTime }.thenByDescending { it.id })
        mailboxAdapter.submit(mails)
        emptyText.visibility = if (mails.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openMail(mail: Mail) {
        // The server's confirmation (res_code 121) marks it read in GlobalState, which updates
        // this list and the unread badge.
        WebSocketManager.getInstance().markMailRead(mail.id)
        findNavController().navigate(R.id.mailDetailFragment, Bundle().apply { putLong("mailId", mail.id) })
    }
}
