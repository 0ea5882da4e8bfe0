package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2DeviceRow

// A card that lists a registered device with its icon, name, status badges and action buttons.
@Composable
private fun DeviceCard(
    row: Nc2DeviceRow, canAct: Boolean,
    onRemove: () -> Unit, onSuspend: () -> Unit, onLeave: () -> Unit
) {
    // Platform 3 is web, 4 is desktop, anything else a phone
    val icon = when (row.platform) {
        3 -> Icons.Filled.Language
        4 -> Icons.Filled.Computer
        else -> Icons.Filled.PhoneAndroid
    }
    Column(Modifier.fillMaxWidth().border(1.dp, Nc2Palette.rule, RectangleShape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(22.dp), tint = Nc2Palette.ink)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A blank label falls back to the platform name, so the title line is never empty.
                Text(row.label.ifBlank { Nc2Admin.platformName(row.platform) },
                    color = Nc2Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    buildString {
                        append(Nc2Admin.platformName(row.platform))
                        if (row.self) append(" · This device")
                        // Last seen is skipped for the current device and when lastSeenMs is zero
                        // or less, so an unset time never shows as a date.
                        if (row.lastSeenMs > 0 && !row.self) append(" · Last seen ${fmtTime(row.lastSeenMs)}")
                    },
                    color = Nc2Palette.muted, fontSize = 12.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            if (row.approver) Badge("Approver", Nc2Palette.green)
            if (row.platform == 3) Badge("Web", Nc2Palette.muted)
            if (row.state == "suspended_owner") Badge("Suspended", Nc2Palette.red)
            if (row.state == "pending") Badge("Waiting for approval", Nc2Palette.amber)
        }
        if (row.listed) {
            // An hfMs of zero means the device gets the whole history; any other value is shown as
            // the start time.
            Text("Added ${fmtTime(row.addedMs)} · History: ${if (row.hfMs == 0L) "All" else "From ${fmtTime(row.hfMs)}"}",
                color = Nc2Palette.faint, fontSize = 12.sp)
        }
        if (canAct) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Approver rows and rows that are not listed never get a Remove button.
                if (!row.approver && row.listed) {
                    // With weight(1f) the buttons share the row evenly when both are shown.
                    Nc2LineButton("Remove", Icons.Filled.Delete, Nc2Palette.red, Modifier.weight(1f), onRemove)
                }
                // Suspend is offered only for "active" rows, so suspended and pending devices show
                // no Suspend button.
                if (row.state == "active") {
                    Nc2LineButton("Suspend", Icons.Filled.Block, Nc2Palette.ink, Modifier.weight(1f), onSuspend)
                }
            }
        }
        // The leave button depends only on row.self, not on canAct, so a user without action
        // rights can still remove their own device.
        if (row.self) {
            Nc2LineButton("Remove this device", Icons.AutoMirrored.Filled.Logout, Nc2Palette.red,
                onClick = onLeave)
        }
    }
}
