package com.telriRen.gov.np.core.nc2app

import kotlinx.coroutines.delay

/** Re-open the socket after 3 s if it is still wanted and not connected. */
internal suspend fun reconnectAfterDelay() {
    delay(3_000)
    // Both conditions are checked again after the wait, so a stop or another connect during the
    // delay cancels this attempt.
    if (Nc2.socketWanted && Nc2.socket == null) Nc2.connectSocket()
}
