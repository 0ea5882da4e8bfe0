/*
 * Fills a ColumnScope, typically a dropdown menu body, with a chat's overflow actions. Which items
 * appear depends on targetMeta, isGroup, nc2On and whether the peer id is "singha". Each click
 * first sets menuOpen to false, then flips a screen-level MutableState, navigates through router,
 * or scrolls listState.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.chat.ChatListItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ChatMenuContent(
	targetMeta: ChatRowModel?,
	isGroup: Boolean,
	nc2On: Boolean,
	showDetails: MutableState<Boolean>,
	searchOpen: MutableState<Boolean>,
	colors: ChatColors,
	router: Router,
	menuOpen: MutableState<Boolean>,
	items: List<ChatListItem>,
	scope: CoroutineScope,
	listState: LazyListState,
) {
		// Offered only for a known one-to-one peer; groups and the "singha" peer get no profile
		// entry.
		if (targetMeta != null && !isGroup && targetMeta.peerId != "singha") {
			DropdownMenuItem(
				text = { Text(l10n("View profile"), color = colors.ink) },
				onClick = {
					menuOpen.value = false
					router.openPerson(targetMeta.peerId)
				},
			)
		}
		// Needs nc2On but does not check isGroup. The click stores routeId, not peerId, on router
		// before calling go.
		if (targetMeta != null && nc2On && targetMeta.peerId != "singha") {
			DropdownMenuItem(
				text = { Text(l10n("Safety number"), color = colors.ink) },
				onClick = {
					menuOpen.value = false
					// Opens the Safety Number screen for this peer.
					router.activeChatId = targetMeta.routeId
					router.go(Screen.SafetyNumber)
				},
			)
		}
		// These two items do not navigate; they only set showDetails or searchOpen for the caller
		// to render.
		if (targetMeta != null && targetMeta.peerId != "singha") {
			DropdownMenuItem(
				text = { Text(nl("Chat details", "च्याट विवरण"), color = colors.ink) },
				onClick = { menuOpen.value = false; showDetails.value = true },
			)
			// In-conversation text search.
			DropdownMenuItem(
				text = { Text(nl("Search in conversation", "कुराकानीमा खोज्नुहोस्"), color = colors.ink) },
				onClick = { menuOpen.value = false; searchOpen.value = true },
			)
		}
		// Always shown, even with no target. The scroll is a suspend call, so it runs in scope.
		// The isNotEmpty check skips it when items is empty, where lastIndex is -1.
		DropdownMenuItem(
			text = { Text(l10n("Jump to latest"), color = colors.ink) },
			onClick = {
				menuOpen.value = false
				if (items.isNotEmpty()) scope.launch { listState.animateScrollToItem(items.lastIndex) }
			},
		)
	}
