/*
 * Adds Report and Block items to a dropdown column. Each click first closes the menu by clearing
 * modMenu and then sets its own flag, showReport or showBlock. Whatever observes that flag handles
 * the follow-up.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.jhalak.JhalakApi

@Composable
private fun ColumnScope.StoryPersonMenuItems(
    modMenu: MutableState<Boolean>,
    showReport: MutableState<Boolean>,
    entry: JhalakApi.TrayEntry,
    showBlock: MutableState<Boolean>,
) {
    // This item does not use the entry; only the Block item shows the user's handle.
    DropdownMenuItem(
        text = { Text("Report") },
        onClick = {
            modMenu.value = false
            showReport.value = true
        },
        leadingIcon = { Icon(Icons.Outlined.Flag, contentDescription = null) },
    )
    // The label comes from StoryPersonBlockLabel, so it reads Block followed by the handle.
    DropdownMenuItem(
        text = { StoryPersonBlockLabel(entry) },
        onClick = {
            modMenu.value = false
            showBlock.value = true
        },
        leadingIcon = { Icon(Icons.Outlined.Block, contentDescription = null) },
    )
}
