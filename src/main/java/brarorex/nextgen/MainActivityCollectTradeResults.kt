/*
 * Plays the trade sound for each successful trade result and the warning sound for a failed one,
 * and ignores results once the activity is destroyed.
 */
package brarorex.nextgen

import brarorex.nextgen.states.GlobalState

internal suspend fun MainActivity.collectTradeResults() {
    GlobalState.tradeResults
        .collect { event ->
            if (isDestroyed) return@collect

            SoundManager.playSoundWithSmartVibration(
                this,
                if (event.success) {
                    R.raw.trade
                } else {
                    R.raw.warning
                }
            )
        }
}
