/*
 * Lays out an attach menu as a padded column: a localized header, five option rows each wired to
 * one caller-supplied callback, then trailing space.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Scanner
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.theme.Tokens

/**
 * The ColumnScope receiver is not used in the body; it only means this can be called just from
 * inside another column's content.
 */
@Composable
internal fun ColumnScope.AttachOptionsSheetContent(
    onScan: () -> Unit,
    onPhoto: () -> Unit,
    onVault: () -> Unit,
    onLocation: () -> Unit,
    onVoice: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Only the header text goes through l10n here; the row labels reach AttachRow as plain
        // strings.
        Text(l10n("Attach"), color = Tokens.text2, fontSize = 14.sp,
             fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp, bottom = 8.dp))
        // Rows appear in call order: scan, photo, Vault file, location, voice note.
        AttachRow(Icons.Filled.Scanner,     "Scan document",   onScan)
        AttachRow(Icons.Filled.PhotoCamera, "Take a photo",    onPhoto)
        AttachRow(Icons.Filled.Folder,      "Attach Vault file", onVault)
        AttachRow(Icons.Filled.LocationOn,  "Share location",  onLocation)
        AttachRow(Icons.Filled.Mic,         "Voice note",      onVoice)
        // Adds 24 dp of empty space below the last row, inside the padded column.
        Spacer(Modifier.height(24.dp))
    }
}
