/*
 * Chooses which NepGo screen to show from the phase and the session role, animating between them.
 * In the "shell" phase the screen follows session.role, and a null role shows boot. Other phases
 * are used as they are. The gate, driver and rider screens share the busyRole and roleErr states,
 * and send role changes through choose.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun NepGoScreenAnimatedContent(
  router: Router,
  session: NepGoSession,
  here: Here,
  trips: RiderTrips,
  busyRole: MutableState<String?>,
  roleErr: MutableState<String?>,
  scope: CoroutineScope,
  ctx: Context,
  phase: MutableState<String>,
) {
  // For example, phase "shell" with role "driver" gives key "driver", while phase "gate" gives
  // "gate" whatever the role is.
  AnimatedContent(targetState = if (phase.value == "shell") session.role ?: "boot" else phase.value, label = "nepgo_phase") { k ->
    when (k) {
      "boot" -> BootScreen(onBack = { router.go(Screen.Home) })
      "gate" -> {
        // On the gate, the system back press goes to Home, the same as the onBack button.
        BackHandler { router.go(Screen.Home) }
        // busy holds the role name being applied, or null when idle.
        RoleGate(
          busy = busyRole.value,
          error = roleErr.value,
          onBack = { router.go(Screen.Home) },
          onChoose = { role -> choose(scope, busyRole, roleErr, ctx, session, phase, role) },
        )
      }
      "driver" ->
        DriverShell(
          router = router,
          session = session,
          here = here,
          switching = busyRole.value != null,
          error = roleErr.value,
          onSwitch = {
            choose(scope, busyRole, roleErr, ctx, session, phase, "rider")
          },
        )

      // Any other phase shows the rider view.
      else ->
        RiderShell(
          router = router,
          session = session,
          here = here,
          trips = trips,
          switching = busyRole.value != null,
          error = roleErr.value,
          onSwitch = {
            choose(scope, busyRole, roleErr, ctx, session, phase, "driver")
          },
        )
    }
  }
}
