package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.Ack
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Nc2 {
    enum class Phase { Off, Starting, Unavailable, NeedsGenesis, NeedsLink, Active, Removed, Error }

    data class Status(
        val phase: Phase,
        val detail: String = "",
        val approver: Boolean = false,
        val deviceId: String = "",
    )

    sealed class SendResult {
        object Queued : SendResult()
        class Stored(val id: String) : SendResult()
        object WaitingOnline : SendResult()
        object Paused : SendResult()
        class Failed(val reason: String) : SendResult()
    }

    private val status = MutableStateFlow(Status(Phase.Off))

    private var store: Nc2Store? = null

    private val mutex = Mutex()

    /**
     * Pulls sync pages after the stored cursor (at most 100 pages of up to 200 rows),
     * processing each page's rows and advancing the cursor while the server reports more.
     */
    private suspend fun syncAll() {
        mutex.withLock {
            val st = store ?: return
            var cursor = st.kvLong("cursor")
            var pages = 0
            do {
                // Tested before the increment, so exactly 100 requests run before this stops.
                if (pages++ >= 100) break
                val resp = http("GET", "/v2/sync?after=$cursor&limit=200")
                processRowsLocked(parseRows(resp.optJSONArray("rows"), false), true)
                // A response without "cursor" keeps the current value.
                val next = resp.optLong("cursor", cursor)
                // The cursor only moves forward, so a missing or lower server cursor never rewinds
                // it; if "more" stays true without progress, the page cap ends the loop.
                if (next > cursor) {
                    st.putKvLong("cursor", next)
                    cursor = next
                }
            } while (resp.optBoolean("more"))
        }
    }

    private class Handled(val ack: Ack, val receiptFor: Pair<String, ByteArray>?)
}
