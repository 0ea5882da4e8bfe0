/*
 * Shows "From" while the sender filter is blank, including whitespace only, and otherwise "From: "
 * followed by the filter text.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import kotlin.text.isBlank

@Composable
private fun MailSearchFromLabel(
    from: androidx.compose.runtime.MutableState<String>,
) {
    Text(if (from.value.isBlank()) "From" else "From: ${from.value}")
}
