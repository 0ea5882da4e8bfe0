/*
 * Renders the "Anyone" choice of the direct-message policy radio group. When tapped, it saves a
 * copy of the privacy settings with dmPolicy set to "anyone".
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl

import kotlinx.coroutines.CoroutineScope

@Composable internal fun LazyItemScope.PrivacyAnyoneItem(p: ChatSafety.Privacy, scope: CoroutineScope) {
    // The option is selected only when dmPolicy is exactly the string "anyone".
    PRadio(nl("Anyone", "जो कोही"),
        nl("Others land in Message requests, without notifications. They can't call you.",
            "अरूका सन्देश सूचनाबिना सन्देश अनुरोधमा जान्छन्। उहाँहरूले कल गर्न सक्नुहुन्न।"),
        p.dmPolicy == "anyone") { savePrivacy(scope, p.copy(dmPolicy = "anyone")) }
}
