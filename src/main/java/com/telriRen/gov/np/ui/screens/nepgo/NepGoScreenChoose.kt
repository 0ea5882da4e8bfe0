/*
 * Runs a role switch in a coroutine: it saves the role to the server and locally, refreshes the
 * session, then moves the phase.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun nepGoPickRole(
  scope: CoroutineScope,
  busyRole: MutableState<String?>,
  roleErr: MutableState<String?>,
  ctx: Context,
  session: NepGoSession,
  phase: MutableState<String>,
  role: String,
) {
  scope.launch {
    // Marks the role busy and clears the old error first, so the UI shows the switch in progress.
    busyRole.value = role
    roleErr.value = null
    runCatching {
      NepGoApi.setRole(role)
      // If setRole throws, this save and the refresh are skipped.
      RolePrefs.set(ctx, session.userId, role)
      session.refreshMe()
    }.onSuccess {
      // Any role other than "driver" maps to "rider".
      phase.value = if (role == "driver") "driver" else "rider"
    }.onFailure { roleErr.value = it.localizedMessage }
    // Runs after both success and failure, so busy always clears.
    busyRole.value = null
  }
}
