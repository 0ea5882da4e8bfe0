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
class PeopleRequestsItem(
    private val items: List<Api.FollowRequest>,
    private val router: Router,
    private val coroutineScope: CoroutineScope,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The LazyItemScope receiver arrives as scope and goes unused here.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be in range; the row captures r for its click handlers.
        val r = items[idx]
        PersonRow(
            name = r.display_name, handle = r.initials,
            verified = r.verified,
            meta = l10n("Wants to follow you"),
            avatar = r.avatar_photo_id,
            onClick = profileClick(router, r),
            actions = {
                InkButton(
                    label = "Accept", primary = true, icon = Icons.Filled.Check,
                    wrap = true,
                    onClick = acceptRequest(coroutineScope, r),
                )
                InkButton(
                    label = "Decline", primary = false,
                    wrap = true,
                    onClick = {
                        coroutineScope.launch {
                            // Launched so the click returns immediately; the request is identified
                            // only by user_id, and the row does not wait for the result.
                            Connections.decline(r.user_id)
                        }
                    },
                )
            },
        )
    }
}
