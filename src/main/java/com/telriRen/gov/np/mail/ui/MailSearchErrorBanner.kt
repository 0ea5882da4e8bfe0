/*
 * Adds one item to a lazy list that shows the error text e in a Banner. The banner uses the
 * palette's danger colours and 12dp padding. Because it extends LazyListScope, it must be called
 * from inside a LazyColumn's content block.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.ui.theme.PaperColors

private fun LazyListScope.MailSearchErrorBanner(
    e: String,
    p: PaperColors,
) {
    item {
        Banner(
            modifier = Modifier.padding(12.dp),
            icon = Icons.Filled.ErrorOutline,
            text = e,
            color = p.danger,
            bg = p.dangerTint,
        )
    }
}
