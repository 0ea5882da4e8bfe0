/*
 * Supplies the icon and label for a button's row. The label reads showQuote on every composition,
 * so flipping that state elsewhere switches the text between show and hide. The icon has no
 * content description, so the label is the only accessible text.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Row content of the button that shows or hides the quoted text.
internal class QuoteToggleContent(private val showQuote: MutableState<Boolean>) {
  @Composable
  operator fun RowScope.invoke() {
    Icon(Icons.Filled.MoreHoriz, null)
    Spacer(Modifier.width(6.dp))
    Text(if (showQuote.value) "Hide quoted text" else "Show quoted text")
  }
}
