package com.telriRen.gov.np.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** The signed-in user's connections: contacts, follows and pending follow requests. */
object Connections {
    var contacts by mutableStateOf<List<Api.Contact>>(emptyList())
    var requestCount by mutableStateOf(0)
    /** Users I follow, and users I asked to follow who have not answered yet. */
    var following by mutableStateOf<Set<String>>(emptySet())
    var requested by mutableStateOf<Set<String>>(emptySet())
    /** Bumped on every change of the follow graph, so screens can reload. */
    var version by mutableStateOf(0)

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /** App-wide short notices (shown in a snackbar). */
    val messages: SharedFlow<String> = _messages

    /** Reload contacts, follows and the pending follow-request count; a failed call keeps the old value. */
    suspend fun refresh() {
        runCatching { Api.contacts() }.onSuccess { contacts = it }
        runCatching { Api.followsState() }.onSuccess { following = it.user_ids.toSet(); requested = it.requested.toSet() }
        runCatching { Api.followRequests() }.onSuccess { requestCount = it.size }
        version++
    }

    /** Follow [userId]; returns the new status ("following" or "requested"), or null when the call fails. */
    suspend fun follow(userId: String): String? = runCatching { Api.followsAdd(userId) }.getOrNull()?.let { out ->
        val status = out.status ?: "following"
        if (status == "requested") requested = requested + userId else following = following + userId
        refresh()
        status
    }

    /** Unfollow [userId] (or withdraw the request); true on success. */
    suspend fun unfollow(userId: String): Boolean = runCatching { Api.followsRemove(userId) }.isSuccess.also { ok ->
        if (ok) { following = following - userId; requested = requested - userId; refresh() }
    }

    /** Accept [userId]'s follow request; true on success. */
    suspend fun accept(userId: String): Boolean = runCatching { Api.acceptFollowRequest(userId) }.isSuccess.also { ok -> if (ok) refresh() }

    /** Decline [userId]'s follow request; true on success. */
    suspend fun decline(userId: String): Boolean = runCatching { Api.declineFollowRequest(userId) }.isSuccess.also { ok -> if (ok) refresh() }

    /** Stop [userId] from following me; true on success. */
    suspend fun removeFollower(userId: String): Boolean = runCatching { Api.removeFollower(userId) }.isSuccess.also { ok -> if (ok) refresh() }

    /** Show [msg] as an app-wide notice. */
    fun notify(msg: String) { _messages.tryEmit(msg) }

    /** Forget everything on sign-out. */
    fun reset() {
        contacts = emptyList()
        requestCount = 0
        following = emptySet()
        requested = emptySet()
        version = 0
    }
}
