package brarorex.nextgen.ui.fragments

import android.os.Bundle
import androidx.lifecycle.ViewModel
import brarorex.nextgen.model.Quote

/**
 * Kept in a ViewModel so these values survive configuration changes such as rotation.
 */
class QuotesViewModel : ViewModel() {

    var oneClickEnabled: Boolean = false
    var searchQuery: String = ""
    var recyclerViewState: Bundle? = null
    var currentDetailQuote: Quote? = null
}
