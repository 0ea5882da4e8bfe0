package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.Api

/** Trailing destructive action on a follower row, opening the confirm alert. */
@Composable
internal fun RowScope.RemoveButton(contact: Api.Contact, confirm: MutableState<Api.Contact?>) {
    // Only stores the pending contact; nothing is removed until the alert confirms it.
    InkButton("Remove", false, onClick = { confirm.value = contact }, danger = true)
}
