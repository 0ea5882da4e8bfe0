/*
 * Composable wrapper that shows the given address as one plain Text.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DeactivateAddressText(private val address: String) {
    @Composable
    operator fun invoke() {
        Text(address)
    }
}
