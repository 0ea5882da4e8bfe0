/*
 * Renders the privacy row with English and Nepali text. Tapping it sets the caller's showPrivacy
 * flag instead of navigating.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl

@Composable
fun LazyItemScope.PrivacySettingItem(showPrivacy: MutableState<Boolean>) {
    // The badge number is the size of ChatSafety.requests, read when this composes. A size of 0
    // shows no badge, and a size of 2 shows "2".
    val blockedCount = ChatSafety.requests.size
    SettingRow(Icons.Filled.Shield, nl("Privacy", "गोपनीयता"),
        nl("Online status · read receipts · who can message you · blocked", "अनलाइन स्थिति · पढिएको सूचना · सन्देश कसले पठाउने · ब्लक"),
        trailing = if (blockedCount > 0) "$blockedCount" else null,
        onClick = { showPrivacy.value = true })
}
