/*
 * Draws one entry of the message-requests list as a clickable column followed by a divider.
 * Tapping the entry outside its buttons opens the chat for the row's publicId through the router,
 * then calls onOpened. The header shows the avatar, a name line and a status line. Below it sit
 * the accept and delete actions, which get the coroutine scope and the row. Accept is left out for
 * restricted rows.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.mail.ui.relTime
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

/** One row of the message-requests list: sender, status line and the accept / delete actions. */
@Composable
internal fun LazyItemScope.MessageRequestItem(
    row: ChatSafety.RequestRow,
    colors: ChatColors,
    router: Router,
    scope: CoroutineScope,
    onOpened: () -> Unit,
) {
    // Because clickable comes before padding, the padded edges are part of the tap target.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable {
                // Navigation starts before onOpened is called, so the caller's callback runs after
                // the chat has been requested.
                router.openChat(row.publicId)
                onOpened()
            }
            .padding(horizontal = 20.dp, vertical = 10.dp)
    ) {
        // The status line below drops each empty part before joining, so no stray separators
        // appear. For example, handle "ana", a restricted reason and lastTs 0 give "@ana", then
        // the restricted label, joined by one dot.
        Row(verticalAlignment = Alignment.CenterVertically) {
            PersonAvatar(row.initials, row.avatarPhotoId)
            Spacer(Modifier.width(12.dp))
            // With weight(1f), this column takes the width left beside the avatar, so long names
            // are cut with an ellipsis instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                // When displayName is blank, the handle is shown instead. For example, a blank
                // name with handle "ana" shows "@ana".
                Text(
                    row.displayName.ifBlank { "@${row.handle}" },
                    color = colors.ink,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Handle, restriction flag and last activity, joined by a middle dot
                Text(
                    listOfNotNull(
                        row.handle.takeIf { !it.isBlank() }?.let { "@$it" },
                        if (row.reason == "restricted") nl("Restricted", "\u0938\u0940\u092e\u093f\u0924") else null,
                        row.lastTs.takeIf { it > 0L }?.let { relTime(it) },
                    ).joinToString(" \u00b7 "),
                    color = colors.faint,
                    fontSize = 12.5.sp,
                )
            }
        }
        // The 56.dp start inset plus the column's 20.dp horizontal padding puts the buttons 76.dp
        // from the item's edge, the same inset the divider uses.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 56.dp, top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Restricted senders can only be deleted
            if (row.reason != "restricted") {
                // Clipping comes before background and clickable, so both the fill and the press
                // ripple keep the rounded corners.
                Text(
                    nl("Accept", "\u0938\u094d\u0935\u0940\u0915\u093e\u0930"),
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.accent)
                        .clickable(onClick = AcceptRequestClick(scope, row))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = colors.onAccent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Delete is shown for every row, restricted or not. It has an outline border rather
            // than a filled background.
            Text(
                nl("Delete", "\u092e\u0947\u091f\u093e\u0909\u0928\u0941\u0939\u094b\u0938\u094d"),
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .border(0.8.dp, colors.rule, RoundedCornerShape(10.dp))
                    .clickable(onClick = DeleteRequestClick(scope, row))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = colors.danger,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    // The divider sits outside the clickable column, so tapping it does not open the chat.
    HorizontalDivider(
        Modifier.padding(start = 76.dp),
        thickness = 0.5.dp,
        color = colors.rule,
    )
}
