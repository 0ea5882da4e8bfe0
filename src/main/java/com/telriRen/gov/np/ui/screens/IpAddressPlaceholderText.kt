/*
 * Draws the IP-address field hint in muted Tokens.text3; unlike the other hints here, this literal
 * skips l10n.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.Tokens

object IpAddressPlaceholderText {
    @Composable
    operator fun invoke() {
        Text("IP address (e.g. 203.0.113.42)", color = Tokens.text3)
    }
}
