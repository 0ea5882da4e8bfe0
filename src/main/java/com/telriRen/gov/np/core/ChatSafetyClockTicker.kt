package com.telriRen.gov.np.core

import kotlinx.coroutines.delay

// Updates the shared clock once a minute, forever.
private suspend fun chatSafetyClockTicker() {
    while (true) {
        // The clock is first set one minute after start, not immediately.
        delay(60_000)
        ChatSafety.clock = System.currentTimeMillis()
    }
}
