/*
 * The header's trailing actions read shared Compose state only when they are clicked. notConnected
 * and meta are read inside the click handlers, not during composition, so the newest values apply.
 * menuOpen is shared three ways: the ⋮ button opens the menu, the DropdownMenu reads and dismisses
 * it, and ChatMenuContent receives it too. meta is a state read when a call starts, while
 * targetMeta is a plain value fixed at composition and passed only to the menu.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.CallKind
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.chat.ChatListItem

import kotlinx.coroutines.CoroutineScope

/** Content of the header trailing end: voice + video call buttons (gated on the peer
 * being reachable, a hint is shown when not) and the overflow ⋮ [DropdownMenu]. */
@Composable
internal fun RowScope.ChatHeaderActions(
    peerLabel: String,
    notConnected: MutableState<Boolean>,
    meta: MutableState<ChatRowModel?>,
    router: Router,
    colors: ChatColors,
    menuOpen: MutableState<Boolean>,
    targetMeta: ChatRowModel?,
    isGroup: Boolean,
    nc2On: Boolean,
    showDetails: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    items: List<ChatListItem>,
    scope: CoroutineScope,
    listState: LazyListState,
) {
            // notConnected is checked first. When it is true, the click only shows the hint and
            // never opens a call, even if meta is set.
            IconButton(onClick = {
                if (notConnected.value) {
                    // The hint text is built from peerLabel, so it names the same peer the header
                    // shows.
                    Connections.notify(Connections.notConnectedHint(peerLabel))
                } else {
                    // If meta is null, the click does nothing: no call opens and no hint appears.
                    meta.value?.let {
                        // routeId and name come from the meta value at click time.
                        router.openCall(it.routeId, CallKind.Voice, it.name)
                    }
                }
            }, modifier = Modifier.size(48.dp)) { ChatPhoneIcon(colors) }
            // This handler matches the voice handler and differs only in CallKind.Video, so change
            // both together.
            IconButton(onClick = {
                if (notConnected.value) {
                    Connections.notify(Connections.notConnectedHint(peerLabel))
                } else {
                    meta.value?.let {
                        router.openCall(it.routeId, CallKind.Video, it.name)
                    }
                }
            }, modifier = Modifier.size(48.dp)) { ChatVideoIcon(colors) }

            // Overflow ⋮ button and its menu.
            Box(modifier = Modifier) {
                // This button only sets menuOpen to true. The DropdownMenu below is expanded
                // because it reads that state.
                IconButton(onClick = { menuOpen.value = true }, modifier = Modifier.size(44.dp)) { ChatMoreIcon(colors) }
                // Any dismiss request sets menuOpen back to false.
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                    containerColor = colors.elevated,
                ) {
                    // ChatMenuContent gets menuOpen itself, along with items, scope and listState.
                    ChatMenuContent(
                        targetMeta = targetMeta, isGroup = isGroup, nc2On = nc2On,
                        showDetails = showDetails,
                        searchOpen = searchOpen, colors = colors, router = router,
                        menuOpen = menuOpen, items = items, scope = scope, listState = listState,
                    )
                }
        }
    }
