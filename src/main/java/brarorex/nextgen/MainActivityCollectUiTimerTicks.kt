package brarorex.nextgen

import brarorex.nextgen.states.GlobalState

internal suspend fun MainActivity.collectUiTimerTicks() {
    GlobalState.uiTimerTicks
        .collect { tick ->
            if (isDestroyed) return@collect
            // Only every fourth tick does any work.
            if (tick % MainActivity.TOOLBAR_REFRESH_EVERY_N_TICKS != 0L) return@collect

            refreshToolbarEquity()

            val isConnected = GlobalState.connected

            // While disconnected the bar creeps towards 100 and wraps back to 0.
            connectionProgress
                ?.progress = when {
                // When disconnected, each step adds a twentieth of the remaining gap, rounded up,
                // e.g. 0 becomes 5, 40 becomes 43 and 90 becomes 91.
                isConnected -> 100
                connectionProgress?.progress == 100 -> 0
                else -> (connectionProgress?.progress ?: 0) + (100 - (connectionProgress?.progress ?: 0) + 19) / 20
            }
        }
}
