/*
 * Shows the chats Home's horizontal row of story tray entries. The tray starts empty and is filled
 * by loadStories for the current user. Each entry is drawn by JhalakHomeStripItemContent, with the
 * viewer's own entry passed alongside.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakApi

/** The chats Home's row of Jhalak stories (the tray of Jhalak's home); draws nothing while the tray is empty. */
@Composable
fun JhalakHomeStrip(router: Router) {
    val tray = remember { mutableStateOf<List<JhalakApi.TrayEntry>>(emptyList()) }
    // Keyed on the user id, so the tray is fetched again whenever the user id changes; loadStories
    // is told whether any id is set.
    LaunchedEffect(router.userId) { loadStories(router.userId.isNotEmpty(), tray) }
    val items = tray.value
    if (items.isEmpty()) return
    // Null when the tray has no entry for this user.
    val mine = items.firstOrNull { it.user.user_id == router.userId }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(
            items.size,
            key = JhalakHomeStripKeyLambda({ _, t -> t.user.user_id }, items),
            contentType = JhalakHomeStripContentTypeLambda(items),
        ) { i -> JhalakHomeStripItemContent(items, items, mine, router, i) }
    }
}
