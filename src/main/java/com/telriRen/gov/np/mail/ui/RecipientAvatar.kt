package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.mail.MailAddr

/**
 * Small avatar for a recipient chip, drawn with [MailAvatar].
 */
@Composable
internal fun RecipientAvatar(addr: MailAddr) {
    // Fixed 22 dp so every chip's avatar is the same size.
    MailAvatar(addr = addr, size = 22.dp)
}
