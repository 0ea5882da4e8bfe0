/*
 * Fills a sound's overflow dropdown according to the viewer's relation to the sound. Each item
 * closes the menu and raises one dialog flag that the caller watches. Edit and Delete appear
 * together for the owner of an uploaded sound. Report appears only when the viewer is not the
 * owner.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Overflow menu of a sound: owners of an uploaded sound can edit or delete it, others can report it. */
@Composable
internal fun ColumnScope.SoundPageSoundScreenMenuContent(
    sound: JhalakApi.Sound,
    menu: MutableState<Boolean>,
    showEdit: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    showReport: MutableState<Boolean>,
) {
    // Both conditions must hold. The owner of a sound whose isUpload is false gets neither Edit,
    // Delete nor Report, so the menu is empty.
    if (sound.viewer.is_owner && sound.isUpload) {
        DropdownMenuItem(
            text = { Text("Edit") },
            onClick = {
                menu.value = false
                showEdit.value = true
            },
            leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
        )
        // Delete only raises confirmDelete, so nothing is removed until the caller's confirmation
        // step acts.
        DropdownMenuItem(
            text = { Text("Delete") },
            onClick = {
                menu.value = false
                confirmDelete.value = true
            },
            leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
        )
    }
    if (!sound.viewer.is_owner) {
        DropdownMenuItem(
            text = { Text("Report") },
            onClick = {
                menu.value = false
                showReport.value = true
            },
            leadingIcon = { Icon(Icons.Outlined.Warning, contentDescription = null) },
        )
    }
}
