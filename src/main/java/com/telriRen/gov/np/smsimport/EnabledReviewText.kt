/*
 * Shows the review label and appends the inbox count only when the inbox is non-empty, so three
 * items give "To review (3)".
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl

@Composable
internal fun EnabledReviewText(
    st: SmsImportState,
) {
    Text(
        nl("To review", "हेर्न बाँकी") + if (st.inbox.isNotEmpty()) " (${st.inbox.size})" else ""
    )
}
