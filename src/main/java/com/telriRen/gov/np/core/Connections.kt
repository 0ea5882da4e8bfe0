package com.telriRen.gov.np.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/** The signed-in user's connections: contacts, follows and pending follow requests. */
object Connections {
    var contacts by mutableStateOf<List<Api.Contact>>(emptyList())
    var requestCount by mutableStateOf(0)
    /** Ids the user follows. */
    var following by mutableStateOf<Set<String>>(emptySet())
    /** Ids the user asked to follow, still waiting for their answer. */
    var requested by mutableStateOf<Set<String>>(emptySet())
    /** Goes up whenever the follow graph changes, so lists keyed on it reload. */
    var version by mutableStateOf(0)

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Short notices for the snackbar (collected with SnackbarHostCollector). */
    val messages: SharedFlow<String> = _messages

    private var unsubscribe: (() -> Unit)? = null

    /** Show a short notice in the snackbar. */
    fun notify(text: String) { _messages.tryEmit(text) }

    /** The hint shown when a chat or call needs a connection first. */
    fun notConnectedHint(name: String): String =
        nl("You can message $name once one of you accepts the other's follow request",
            "तपाईंहरूमध्ये एकले अर्कोको फलो अनुरोध स्वीकार गरेपछि $name लाई सन्देश पठाउन सकिन्छ")

    /** Reload contacts, follows and the pending follow-request count; a failed call keeps the old value. */
    suspend fun refresh() {
        listen()
        runCatching { Api.contacts() }.onSuccess { contacts = it }
        runCatching { Api.followsState() }.onSuccess { following = it.user_ids.toSet(); requested = it.requested.toSet() }
        runCatching { Api.followRequests() }.onSuccess { requestCount = it.size }
        version++
    }

    /** Follow [userId]; returns the new status ("following" or "requested"), or null when the call failed. */
    suspend fun follow(userId: String): String? {
        val out = runCatching { Api.followsAdd(userId) }.getOrElse { notify(errorText(it)); return null }
        val status = out.status ?: "following"
        if (status == "requested") requested = requested + userId else following = following + userId
        refresh()
        return status
    }

    /** Stop following [userId] (or withdraw the request); true when the server agreed. */
    suspend fun unfollow(userId: String): Boolean {
        runCatching { Api.followsRemove(userId) }.onFailure { notify(errorText(it)); return false }
        following = following - userId
        requested = requested - userId
        refresh()
        return true
    }

    /** Accept [userId]'s follow request. */
    suspend fun accept(userId: String): Boolean {
        runCatching { Api.acceptFollowRequest(userId) }.onFailure { notify(errorText(it)); return false }
        requestCount = (requestCount - 1).coerceAtLeast(0)
        refresh()
        return true
    }

    /** Decline [userId]'s follow request. */
    suspend fun decline(userId: String): Boolean {
        runCatching { Api.declineFollowRequest(userId) }.onFailure { notify(errorText(it)); return false }
        requestCount = (requestCount - 1).coerceAtLeast(0)
        refresh()
        return true
    }

    /** Remove [userId] from the user's followers. */
    suspend fun removeFollower(userId: String): Boolean {
        runCatching { Api.removeFollower(userId) }.onFailure { notify(errorText(it)); return false }
        refresh()
        return true
    }

    /** Forget everything on sign-out. */
    fun reset() {
        contacts = emptyList()
        requestCount = 0
        following = emptySet()
        requested = emptySet()
        version++
    }

    /** Follow changes pushed over the socket (follow-request, follow-accepted, connections-changed) reload the graph. */
    private fun listen() {
        if (unsubscribe != null) return
        unsubscribe = Realtime.onConnectionEvent { _, _ ->
            CoroutineScope(Dispatchers.Main).launch { refresh() }
        }
    }

    private fun errorText(t: Throwable): String =
        if (t is java.io.IOException) nl("No connection. Try again", "जडान छैन। फेरि प्रयास गर्नुहोस्")
        else nl("Something went wrong. Try again", "केही गडबड भयो। फेरि प्रयास गर्नुहोस्")
}
