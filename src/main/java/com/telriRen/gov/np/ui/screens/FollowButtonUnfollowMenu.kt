/*
 * Sets busy, unfollows one user, reports status "none" only if the call returns true, then clears
 * busy.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.Connections

internal class FollowButtonUnfollowMenu(private val userId: String, private val onStatus: (String) -> Unit, private val busy: MutableState<Boolean>) {
    suspend fun run() { busy.value = true; if (Connections.unfollow(userId)) onStatus("none"); busy.value = false }
}
