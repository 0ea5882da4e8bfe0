package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.Connections

/** Removes a follower and drops them from the local list. */
internal suspend fun removeFollower(contact: Api.Contact, followers: MutableState<List<Api.Contact>?>) {
    // The local list is pruned only when the removal call returns true; a null list stays null.
    if (Connections.removeFollower(contact.user_id)) {
        followers.value = followers.value?.filter { it.user_id != contact.user_id }
    }
}
