package com.telriRen.gov.np.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The signed-in user's connections: contacts, follows and pending follow requests. */
object Connections {
    var contacts by mutableStateOf<List<Api.Contact>>(emptyList())
    var requestCount by mutableStateOf(0)

    /** Reload contacts and the pending follow-request count; a failed call keeps the old value. */
    suspend fun refresh() {
        runCatching { Api.contacts() }.onSuccess { contacts = it }
        runCatching { Api.followRequests() }.onSuccess { requestCount = it.size }
    }

    /** Forget everything on sign-out. */
    fun reset() {
        contacts = emptyList()
        requestCount = 0
    }
}
