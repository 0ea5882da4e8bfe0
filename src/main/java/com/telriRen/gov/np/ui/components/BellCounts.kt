package com.telriRen.gov.np.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.telriRen.gov.np.core.Api

/** Live counts behind the top bar's bell: [chats] is the number of chat threads with unread messages. */
object BellCounts {
    var chats by mutableIntStateOf(0); private set

    /** Re-reads the thread list of [userId]; on failure the last count stays. */
    suspend fun refresh(userId: String) {
        val threads = try { Api.threads(userId) } catch (e: Exception) { return }
        chats = threads.count { it.unread > 0 }
    }
}
