/*
 * Shows a recipient's display string at 13sp on one line, cutting any overflow with an ellipsis.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.mail.MailAddr

/**
 * Single-line text of a recipient, ellipsized when it doesn't fit.
 */
@Composable
internal fun RecipientDisplayText(addr: MailAddr) {
    // With softWrap off, text wider than the space is ellipsized rather than wrapped.
    Text(
        text       = addr.display,
        fontSize   = 13.sp,
        maxLines   = 1,
        softWrap   = false,
        overflow   = TextOverflow.Ellipsis,
    )
}
