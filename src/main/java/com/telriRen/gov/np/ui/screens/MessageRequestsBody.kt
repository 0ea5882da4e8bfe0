/*
 * Shows the message-request inbox inside a caller's column: a short hint line, then an empty note
 * when there are no requests, then a scrolling list that hands each request to MessageRequestItem
 * along with the router, colors, scope and onOpened callback.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.workspace.EmptyNote

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.MessageRequestsBody(
    list: List<ChatSafety.RequestRow>, r: Router, colors: ChatColors,
    onOpened: () -> Unit, scope: CoroutineScope,
) {
    Text(
        nl(
            "Open a request to read it. They won't know you've seen it until you accept.",
            "अनुरोध खोलेर पढ्नुहोस्। तपाईंले स्वीकार नगरेसम्म तपाईंले देख्नुभयो भन्ने उहाँलाई थाहा हुँदैन।"
        ),
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
        color = colors.faint,
        fontSize = 12.5.sp,
    )
    // EmptyNote is shown in addition to the list, not instead of it. With an empty list the
    // LazyColumn below simply composes no rows.
    if (list.isEmpty()) EmptyNote(nl("No message requests.", "कुनै सन्देश अनुरोध छैन।"))
    // fillMaxSize lets the list take the column's remaining space. Each request's thread must be
    // unique, because LazyColumn rejects duplicate keys. Keying by thread keeps a row's state with
    // its request when the list changes order.
    LazyColumn(Modifier.fillMaxSize()) {
        // One row per request, keyed by its thread
        items(list, key = { it.thread }) { req ->
            MessageRequestItem(req, colors, r, scope, onOpened)
        }
    }
}
