/*
 * Holds the trade screen's UI state in a ViewModel, so it outlives fragment view recreation such
 * as rotation.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import androidx.lifecycle.ViewModel
import brarorex.nextgen.model.Position

class TradeViewModel : ViewModel() {

    var currentDetailPosition: Position? = null
    var recyclerViewState: Bundle? = null
    var isTradesTabSelected: Boolean = true
}
