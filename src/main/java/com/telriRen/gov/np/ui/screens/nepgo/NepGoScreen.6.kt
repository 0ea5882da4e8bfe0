/*
 * Small Compose pieces for the NepGo screen, drawn with the shared Ng colours and shapes and
 * NgIcons. The pending-approvals count is fetched once from NepGoApi.whoami inside a
 * LaunchedEffect and kept in remembered state, so whoever reads it recomposes when the answer
 * arrives. The role-switch chip holds no state of its own; the caller supplies busy and faded and
 * handles the click.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.browser.LinkRouter
import com.telriRen.gov.np.core.NepGoApi

@Composable
internal fun InfoDialog(title: String, body: String, onDismiss: () -> Unit) {
    // Tapping outside and pressing OK both call onDismiss, so the caller must stop showing the
    // dialog there.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { SerifTitle(title, size = 20.sp) },
        text = { Body(body, size = 14.sp) },
        containerColor = Ng.paper,
    )
}

/** Count of drivers awaiting approval; stays 0 unless the signed-in user is an admin. */
@Composable
internal fun rememberPendingApprovals(): Int {
    // Starts at 0, so the first frames show no pending count until the request returns.
    var pending by remember { mutableIntStateOf(0) }
    // The Unit key runs the fetch once each time this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any exception becomes null, and pending then keeps its current value.
        val who = runCatching { NepGoApi.whoami() }.getOrNull()
        // For a non-admin the count is forced to 0 whatever pending_drivers holds.
        if (who != null) pending = if (who.is_admin) who.pending_drivers else 0
    }
    return pending
}

/** Opens the driver-admin page through LinkRouter. */
internal fun openDriverAdmin(ctx: Context) {
    LinkRouter.open(ctx, "https://portal.example/appv1/#/v2/driver-admin")
}

/** Outlined "SWITCH TO <role>" chip; shows a spinner and is disabled while busy. */
@Composable
internal fun SwitchRoleButton(to: String, faded: Boolean, busy: Boolean, onClick: () -> Unit) {
    // Faded uses white text and icon, and the border drops to 55% alpha; otherwise everything is
    // fully opaque ink.
    val fg = if (faded) Color.White else Ng.ink
    Row(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(Ng.shapeSm)
            .border(1.2.dp, fg.copy(alpha = if (faded) 0.55f else 1f), Ng.shapeSm)
            .clickable(enabled = !busy, onClickLabel = "Switch to $to", role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Switch to $to" }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While busy, the spinner replaces the icon and clickable is disabled, so repeated taps
        // cannot start a second switch.
        if (busy) CircularProgressIndicator(Modifier.size(15.dp), strokeWidth = 2.dp, color = fg)
        else Icon(NgIcons.swap, null, Modifier.size(16.dp), tint = fg)
        Spacer(Modifier.width(7.dp))
        Column {
            // The small caption is drawn at 70% of the foreground alpha, below the bold uppercased
            // role name.
            Text("SWITCH TO", color = fg.copy(alpha = 0.7f), fontSize = 8.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp, lineHeight = 10.sp, maxLines = 1)
            Text(to.uppercase(), color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, lineHeight = 14.sp, maxLines = 1)
        }
    }
}
