/*
 * Supplies the title for the sign-out confirmation dialog by passing nl three strings: English
 * first, then two in Devanagari script.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl

object SignOutTitleText {
    // ── Sign-out confirmation dialog ───────────────────────────────────────
    @Composable
    operator fun invoke() {
        Text(nl("Sign out?", "साइन आउट गर्ने?", "साइन आउट करें?"))
    }
}
