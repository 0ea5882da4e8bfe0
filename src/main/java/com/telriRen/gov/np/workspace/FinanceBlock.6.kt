package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Alias for value, same as addKind below.
 */
private var MutableState<Boolean>.addState: Boolean
    get() = this.value
    set(v) { this.value = v }

private var MutableState<Boolean>.addKind: Boolean
    get() = this.value
    set(v) { this.value = v }

// Removes the entry right away, then deletes it on the server; if that fails the entry is added back.
private fun wsDeleteEntry(ctx: WsCtx, e: Entry, scope: CoroutineScope) {
    ctx.entryRemoved(e)
    // Any exception re-adds the same entry object, with its id unchanged.
    scope.launch { try { WorkspaceApi.deleteEntry(e.id) } catch (ex: Exception) { ctx.entryAdded(e) } }
}
