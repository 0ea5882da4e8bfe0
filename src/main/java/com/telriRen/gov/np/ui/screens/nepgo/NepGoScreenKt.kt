/*
 * Renders a stateless header: a top bar whose action switches to the driver role, then an optional
 * row of status pills. Every value arrives as a parameter and every tap leaves through a callback,
 * so the caller owns the live flag, the approval count and the switching flag.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.ui.components.GlobalTopBar

// The RiderHeader composable lays out the top bar, the live-trip pill and the approvals pill
// for the rider screen.
@Composable
fun RiderHeader(
    live: Boolean,
    pendingApprovals: Int,
    switching: Boolean,
    onBack: () -> Unit,
    onApprove: () -> Unit,
    onSwitch: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
    ) {
        // busy = switching lets the caller show progress during a role change; faded is fixed to
        // false here.
        GlobalTopBar(
            title = "NepGo",
            subtitle = "Rides, drivers and rentals",
            onBack = onBack,
            actions = { SwitchRoleButton(to = "Driver", faded = false, busy = switching, onClick = onSwitch) },
        )
        // The row is skipped when neither pill applies, so its top padding never shows alone; live
        // = false with pendingApprovals = 0 leaves only the top bar.
        if (live || pendingApprovals > 0) {
            Row(
                Modifier.padding(start = 46.dp, top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (live) Pill("Live trip", Ng.green, Ng.greenTint, NgIcons.dot)
                // Only the approvals pill reacts to taps, and clipping before clickable keeps the
                // ripple inside the clipped shape. A count of 3 reads "3 to approve"; zero or a
                // negative count shows no pill.
                if (pendingApprovals > 0) Box(
                    Modifier.clip(Ng.shapeSm).clickable(onClickLabel = "Open approvals", onClick = onApprove),
                ) { Pill("$pendingApprovals to approve", Ng.amber, Ng.amberTint, NgIcons.shield) }
            }
        }
    }
}
