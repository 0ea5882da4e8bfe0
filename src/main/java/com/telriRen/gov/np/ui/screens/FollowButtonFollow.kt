/*
 * Follows one user while busy is set, passing the returned status on when it is non-null and then
 * clearing busy.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.Connections

internal class FollowButtonFollow(private val userId: String, private val onStatus: (String) -> Unit, private val busy: MutableState<Boolean>) {
    suspend fun run() { busy.value = true; Connections.follow(userId)?.let(onStatus); busy.value = false }
}
