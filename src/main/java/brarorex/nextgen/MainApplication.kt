/*
 * Sets up shared app state when the process starts and reacts to the whole app entering the
 * foreground or background. onCreate registers the lifecycle observer, initializes preferences and
 * GlobalState, loads the saved accounts, starts the timer, applies the stored language and
 * restores today's journal. On stop, the observer disconnects the socket, stops the timer and
 * persists data. On start, it restarts the timer and reconnects when an account is set.
 */
package brarorex.nextgen

import android.app.Application
import android.content.res.Configuration
import android.os.Environment
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.util.Locale
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager

class MainApplication : Application() {

    companion object {
        private const val TAG = "AlphaaX.MainApplication"
    }

    override fun onCreate() {
        super.onCreate()

        Log.d(TAG, "application onCreate")

        ProcessLifecycleOwner.get()
            .lifecycle
            .addObserver(
                AppLifecycleObserver()
            )

        // Must run before any PreferencesManager.getInstance call below, which reads the saved
        // accounts and the language.
        PreferencesManager.init(this)

        GlobalState.initialize(this)

        GlobalState.setHistoryLoading(false)

        GlobalState.loadSavedAccounts(
            PreferencesManager.getInstance().getSavedAccounts()
        )

        GlobalState.startTimer()

        applyLanguagePreference()

        restoreTodaysJournal()

        GlobalState.addJournalText(
            "App opened"
        )

        Log.d(
            TAG,
            "state initialized, account: ${GlobalState.currentAccount?.login}"
        )
    }

    private fun restoreTodaysJournal() {
        runCatching {
            // The journal file is named after today's date as dd-MM-yyyy plus .txt, inside the
            // app's external Documents directory; a missing directory or file leaves the journal
            // text empty, and any thrown error is only logged.
            val today = DateFormatter.formatNowWithPattern(
                "dd-MM-yyyy"
            )

            val journalFile = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                ?.let { File(it, "$today.txt") }
                ?.takeIf(File::exists)

            GlobalState.setJournalText(
                journalFile?.readText().orEmpty()
            )
        }.onFailure { error ->
            Log.e(TAG, "failed to restore journal", error)
        }
    }

    private fun applyLanguagePreference() {
        runCatching {
            val language = PreferencesManager.getInstance().getLanguage()
            // The stored value is used as a language code; the locale becomes the process default
            // and is written into the resources configuration, and any failure is only logged.
            val locale = Locale(language)

            Locale.setDefault(locale)

            resources.updateConfiguration(
                Configuration().apply {
                    setLocale(locale)
                },
                resources.displayMetrics
            )

            GlobalState.setLanguage(language)

            Log.d(
                TAG,
                "language preference applied: $language"
            )
        }.onFailure { error ->
            Log.e(TAG, "error applying language preference", error)
        }
    }

    class AppLifecycleObserver : DefaultLifecycleObserver {

        override fun onStart(owner: LifecycleOwner) {
            Log.d(TAG, "app entered foreground")

            GlobalState.setBackground(false)
            // The connection flag is reset to false on each return to the foreground, matching the
            // disconnect done in onStop.
            GlobalState.connected = false

            GlobalState.startTimer()

            // Reconnection is attempted only when an account is selected.
            if (GlobalState.currentAccount != null) {
                WebSocketManager.instance.ensureConnected()
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            Log.d(TAG, "app entered background")

            WebSocketManager.instance.disconnect()

            GlobalState.setBackground(true)

            GlobalState.stopTimer()
            GlobalState.persistData()
        }
    }
}
