package com.telriRen.gov.np.core.nc2app

import kotlinx.coroutines.sync.withLock

/** Clear all in-memory session state and reset the status to Off. */
internal suspend fun stopSession() {
    // This takes the same mutex as bootstrap, so a stop cannot interleave with a bootstrap in
    // progress.
    Nc2.mutex.withLock {
        Nc2.me = ""
        Nc2.dls.clear()
        Nc2.keyViews.clear()
        Nc2.convMap.clear()
        Nc2.loadedPeers.clear()
        Nc2.rc = null
        Nc2.conversations.value = emptyMap()
        Nc2.peers.value = emptyMap()
        Nc2.alarms.value = emptyList()
        Nc2.status.value = Nc2.Status(Nc2.Phase.Off)
    }
}
