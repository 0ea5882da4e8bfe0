/*
 * Shows the Continue label in green once an option is picked and faint while none is, reading but
 * never writing the picked state.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.telriRen.gov.np.core.DigiNumberApi

@Composable
internal fun RowScope.ChangeNumberContinueLabel(picked: MutableState<DigiNumberApi.Option?>) {
    Text(
        "Continue",
        color = if (picked.value != null) Dn.green else Dn.faint,
        fontWeight = FontWeight.SemiBold,
    )
}
