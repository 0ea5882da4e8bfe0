/*
 * Draws a 16dp close icon that, on tap, removes its recipient from the caller's list and calls
 * onChange.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.mail.MailAddr

/**
 * "X" icon rendered inside a chip that removes the recipient on tap.
 */
@Composable
internal fun RecipientRemoveIcon(
    addr: MailAddr,
    list: MutableList<MailAddr>,
    onChange: () -> Unit,
) {
    // The description names the email, so screen readers can tell each chip's remove button apart.
    Icon(
        imageVector        = Icons.Default.Close,
        contentDescription = "Remove ${addr.email}",
        modifier           = Modifier
            .size(16.dp)
            .clickable {
                // Removes only the first entry equal to addr; if none matches, the list stays
                // unchanged but onChange still runs.
                list -= addr
                onChange()
            },
    )
}
