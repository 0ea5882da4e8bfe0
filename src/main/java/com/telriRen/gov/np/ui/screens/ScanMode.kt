/*
 * Lists the two scan modes, each pairing a label with a filled Material icon.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Draw
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Labels are fixed English strings and do not go through nl.
 */
internal enum class ScanMode(val label: String, val icon: ImageVector) {
    Document("Document", Icons.Filled.DocumentScanner),

    Signature("Signature", Icons.Filled.Draw),
}
