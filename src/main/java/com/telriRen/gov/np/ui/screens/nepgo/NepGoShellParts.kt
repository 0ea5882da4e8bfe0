package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** NepGo's shell pieces: the session local and saver, warm-up, the capability gate sheet and the driver Docs footer. */

/** The NepGo session of the screen being shown; null outside NepGo. */
val LocalNepGo = compositionLocalOf<NepGoSession?> { null }

/** Keeps the role and the open tabs of [userId]'s session across recreation. */
fun nepGoSessionSaver(userId: String): Saver<NepGoSession, Any> = listSaver(
    save = { listOf(it.role.orEmpty(), it.riderTab, it.driverTab) },
    restore = { NepGoSession(userId).apply { role = it[0].ifEmpty { null }; riderTab = it[1]; driverTab = it[2] } },
)

/** Loads the map configuration ahead of the first map (call off the main thread). */
fun warmUpNepGo(ctx: Context) = ensureOsm(ctx.applicationContext)

/** Driver shell start-up: fixes the driver's position once location is allowed. */
internal suspend fun runDriverHere(here: Here, ctx: Context) = here.locate(ctx)

/** The Docs tab's footer in the driver shell: the switch back to the rider view. */
internal fun driverKycContent(switching: Boolean, onSwitch: () -> Unit): @Composable ColumnScope.() -> Unit = {
    with(DriverShellSwitchButton(switching, onSwitch)) { Render() }
}

/**
 * The capability gate: what [GatePrompt.action] still needs, with the way to verification. With
 * nothing missing it offers to carry on.
 */
@Composable
internal fun VerifySheet(session: NepGoSession) {
    val g = session.gate ?: return
    val ready = g.needs.isEmpty()
    AlertDialog(
        onDismissRequest = { session.gate = null },
        title = { SerifTitle(if (ready) "You're verified" else "Verify to ${g.action.verb}", 20.sp) },
        text = {
            Column {
                if (ready) Body("Everything needed to ${g.action.verb} is in place.")
                else {
                    Body("Add these first:")
                    Spacer(Modifier.height(8.dp))
                    g.needs.forEach { n ->
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            KycChip(n.needState())
                            Spacer(Modifier.width(8.dp))
                            Text(n.label.ifBlank { cap(n.kind.replace('_', ' ')) }, color = Ng.ink, fontSize = 14.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (ready) { session.gate = null; g.onContinue?.invoke() } else session.openKyc()
            }) { Text(if (ready) "Continue" else "Verify now") }
        },
        dismissButton = { TextButton(onClick = { session.gate = null }) { Text("Not now") } },
        containerColor = Ng.paper,
    )
}
