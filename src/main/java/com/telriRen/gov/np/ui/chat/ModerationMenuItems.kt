package com.telriRen.gov.np.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

/** Report / block items for an overflow menu about [target]; none for one's own content. Each closes the menu, then opens its sheet through [mc]. */
@Composable
fun ModerationMenuItems(mc: ModerationController, target: ReportTarget, isOwnContent: Boolean, onClose: () -> Unit) {
    if (isOwnContent) return
    DropdownMenuItem(
        text = { Text(nl("Report", "रिपोर्ट गर्नुहोस्")) },
        leadingIcon = { Icon(Icons.Outlined.Flag, contentDescription = null) },
        onClick = { onClose(); mc.report(target) },
    )
    if (target.canBlock) {
        DropdownMenuItem(
            text = { Text(nl("Block ${target.who}", "${target.who} लाई ब्लक गर्नुहोस्")) },
            leadingIcon = { Icon(Icons.Filled.Block, contentDescription = null) },
            onClick = { onClose(); mc.block(target) },
        )
    }
}
