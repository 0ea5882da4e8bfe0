package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.ui.components.GlobalTopBar

// Driver header: a top bar with a status dot and a role switch, plus an
// approvals pill when any approvals are pending.
@Composable
fun DriverHeader(
    subtitle: String,
    online: Boolean,
    pendingApprovals: Int,
    switching: Boolean,
    onBack: () -> Unit,
    onApprove: () -> Unit,
    onSwitch: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
    ) {
        GlobalTopBar(
            title = "NepGo · Driver",
            subtitle = subtitle,
            onBack = onBack,
            showBack = true,
            compact = false,
            trailing = {
                // Online indicator dot.
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (online) Color(0xFF3FB67A) else Color.White.copy(alpha = 0.35f))
                )
                Spacer(Modifier.width(6.dp))
                SwitchRoleButton(
                    label = "Rider",
                    selected = true,
                    switching = switching,
                    onClick = onSwitch,
                )
            }
        )
        // The whole approvals row is left out when the count is zero or negative, so the header
        // never shows "0 to approve".
        if (pendingApprovals > 0) {
            Row(
                modifier = Modifier.padding(start = 46.dp, top = 6.dp)
            ) {
                // The clip comes before clickable, so the touch ripple stays inside the Ng.shapeSm
                // outline instead of showing as a plain rectangle. The label gives accessibility
                // services a name for the tap action.
                Box(
                    Modifier
                        .clip(Ng.shapeSm)
                        .clickable(onClickLabel = "Open approvals") { onApprove() }
                ) {
                    // The count is always at least 1 here; a count of 3 reads "3 to approve".
                    Pill("$pendingApprovals to approve", Ng.amber, Ng.amberTint, NgIcons.shield)
                }
            }
        }
    }
}
