/*
 * Keeps the note list's fixed texts and its add icon as composable lambdas, built once and reused
 * as button, dialog or icon slots.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val newNoteTitle: @Composable () -> Unit = @Composable { Text("New note") }

/**
 * A null content description makes accessibility services treat the icon as decorative.
 */
private val addNoteIcon: @Composable () -> Unit =
    @Composable { Icon(Icons.Filled.Add, contentDescription = null) }

private val closeButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Close") }

/**
 * Private top-level vals are scoped to their file, so this name doesn't clash with the same-named
 * label in NotesActions.kt.
 */
private val cancelButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Cancel") }

private val deleteNoteTitle: @Composable () -> Unit =
    @Composable { Text("Delete this note?") }

private val deleteNoteBody: @Composable () -> Unit = @Composable {
    Text("It's removed from all your devices, with its attachments and reminders.")
}

private val recoveryCodeLabel: @Composable () -> Unit =
    @Composable { Text("Recovery code") }
