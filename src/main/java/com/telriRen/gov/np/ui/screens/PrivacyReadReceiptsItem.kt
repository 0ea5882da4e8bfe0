/*
 * Renders the read-receipts switch. It is an inverted view of the hideReadReceipts flag, and each
 * change is saved straight away through savePrivacy.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl

import kotlinx.coroutines.CoroutineScope

@Composable internal fun LazyItemScope.PrivacyReadReceiptsItem(p: ChatSafety.Privacy, scope: CoroutineScope) {
    // The switch shows on when receipts are not hidden, and the new value is negated before
    // saving. Turning the switch off (it = false) stores hideReadReceipts = true.
    PToggle(Icons.Filled.DoneAll, nl("Read receipts", "पढिएको सूचना"),
        nl(
            "If you turn this off, people won't see when you've read their messages " +
                "— and you won't see theirs either.",
            "यो बन्द गर्नुभयो भने तपाईंले सन्देश पढ्नुभयो भनेर अरूले देख्दैनन् " +
                "— तपाईंले पनि अरूको देख्नुहुन्न।"),
        !p.hideReadReceipts) { savePrivacy(scope, p.copy(hideReadReceipts = !it)) }
}
