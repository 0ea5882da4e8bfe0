/*
 * Renders one follow request as a row in a lazy list, looked up by index. Tapping the row passes
 * the request and router to OpenRequester, Accept goes through AcceptRequestClick, and Decline
 * calls Connections.decline with the requester's user id.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.l10n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Row for one follow request: opens the requester on tap and offers
 * Accept / Decline buttons.
 */
@Composable
internal fun LazyItemScope.PeopleRequestsItem(
    items: List<Api.FollowRequest>,
    router: Router,
    coroutineScope: CoroutineScope,
    idx: Int,
) {
    // idx must be a valid index into items, or this lookup throws.
    val r = items[idx]
    PersonRow(
        name = r.display_name, initials = r.initials,
        verified = r.verified,
        subtitle = l10n("Wants to follow you"),
        avatarPhotoId = r.avatar_photo_id,
        onClick = { OpenRequester(router, r) },
        trailing = {
            InkButton(
                label = "Accept", primary = true, icon = Icons.Filled.Check,
                wrap = true,
                onClick = { AcceptRequestClick(coroutineScope, r) },
            )
            InkButton(
                label = "Decline", primary = false,
                wrap = true,
                onClick = {
                    coroutineScope.launch {
                        // Launched on the caller's scope because click lambdas cannot suspend;
                        // nothing here catches a failure from decline.
                        Connections.decline(r.user_id)
                    }
                },
            )
        },
    )
}
