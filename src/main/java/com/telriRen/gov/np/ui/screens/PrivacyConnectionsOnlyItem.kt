/*
 * Renders the "Connections only" choice of the direct-message policy radio group. When tapped, it
 * saves a copy of the settings with dmPolicy set to "connections".
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl

import kotlinx.coroutines.CoroutineScope

@Composable internal fun LazyItemScope.PrivacyConnectionsOnlyItem(p: ChatSafety.Privacy, scope: CoroutineScope) {
    // The option is selected for any dmPolicy other than "anyone", so an unrecognised value shows
    // as this option.
    PRadio(nl("Connections only", "जडान भएकाहरू मात्र"),
        nl("People you follow or who follow you.", "तपाईंले फलो गरेका वा तपाईंलाई फलो गर्नेहरू।"),
        p.dmPolicy != "anyone") { savePrivacy(scope, p.copy(dmPolicy = "connections")) }
}
