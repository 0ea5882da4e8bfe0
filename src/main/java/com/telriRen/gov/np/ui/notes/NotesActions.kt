/*
 * Keeps the Notes action labels as top-level composable lambdas. Each is created once and passed
 * unchanged to button or dialog slots. The ones with a RowScope receiver fit a button's content
 * slot, and the plain ones fit title or body slots.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Internal, unlike the rest, so other files in this module can pass it as a button label.
 */
internal val exportBackupLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Export backup (this phone)") }

private val cancelButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Cancel") }

private val setPinButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Set") }

private val backButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Back") }

private val sendAndSummariseLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Send and summarise") }

private val cancelMarkerLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Cancel") }

private val remoteMarkerTitle: @Composable () -> Unit =
    @Composable { Text("Send this note for a machine summary?") }

/**
 * The three literals join into one string, so they render as a single paragraph.
 */
private val remoteMarkerBody: @Composable () -> Unit = @Composable {
    Text(
        "The note's text leaves your phone for this one request, is summarised by the " +
            "DigiNepal summary service and isn't stored. Everything else about Notes stays " +
            "end-to-end encrypted."
    )
}

private val importBackupLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Import backup (restores to this phone only)") }

private val notesSettingsTitle: @Composable () -> Unit =
    @Composable { Text("Notes settings") }
