/*
 * Renders the switch for hiding online status, backed by the hideOnline flag. Each change is saved
 * at once through savePrivacy on the given scope.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl

import kotlinx.coroutines.CoroutineScope

@Composable internal fun LazyItemScope.PrivacyHideOnlineItem(p: ChatSafety.Privacy, scope: CoroutineScope) {
    // The switch's new checked value is stored directly in hideOnline, so a checked switch means
    // the status is hidden.
    PToggle(Icons.Filled.Visibility, nl("Hide online status", "अनलाइन स्थिति लुकाउनुहोस्"),
        nl("People won't see when you're online.", "तपाईं अनलाइन हुनुहुन्छ भनेर अरूले देख्ने छैनन्।"),
        p.hideOnline) { savePrivacy(scope, p.copy(hideOnline = it)) }
}
