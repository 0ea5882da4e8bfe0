/*
 * Maps document icon keys and addon names to Material outlined icons, so screens turn a string
 * into a vector without their own lookup tables. Both lookups are exact, case-sensitive matches
 * with a fallback icon, so an unknown or empty key still yields a drawable vector.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.ui.graphics.vector.ImageVector

// ════════════════════════════════════════════════════════════════════════════
// Icon maps — string keys resolve to Compose vectors.
// Unknown keys fall back (doc → description, addon → extension).
// ════════════════════════════════════════════════════════════════════════════
object WsIcons {
    /**
     * Only four keys have their own icon; anything else, such as "Home" with a capital letter,
     * gets the generic document icon.
     */
    fun forDoc(key: String): ImageVector = when (key) {
        "receipt" -> Icons.AutoMirrored.Outlined.ReceiptLong
        "tasks" -> Icons.Outlined.TaskAlt
        "home" -> Icons.Outlined.Home
        "wallet" -> Icons.Outlined.AccountBalanceWallet
        else -> Icons.Outlined.Description
    }

    /**
     * "expenses" shares the receipt icon with the document key "receipt", and "tasks" gets the
     * same icon in both maps.
     */
    fun forAddon(addon: String): ImageVector = when (addon) {
        "expenses" -> Icons.AutoMirrored.Outlined.ReceiptLong
        "summary" -> Icons.Outlined.PieChart
        "budget" -> Icons.Outlined.TrackChanges
        "tasks" -> Icons.Outlined.TaskAlt
        "income" -> Icons.Outlined.Payments
        "loans" -> Icons.Outlined.Handshake
        else -> Icons.Outlined.Extension
    }

    // Bot mark.
    val bot: ImageVector get() = Icons.Outlined.SmartToy
}
