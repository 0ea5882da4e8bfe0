/*
 * Builds the items of a chat line's dropdown menu. Each click first sets lineMenu to null, which
 * closes the menu because lineMenu holds the id of the line whose menu is open. It then records
 * the choice. Mute adds the sender's identity to the muted set. Report and Block store the line in
 * reportLine or blockLine for other code to act on.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.jhalak.JhalakLiveSession.ChatLine

class LineMenuContent(
    private val line: ChatLine,
    private val signedIn: Boolean,
    private val lineMenu: MutableState<Long?>,
    private val muted: MutableState<Set<String>>,
    private val reportLine: MutableState<ChatLine?>,
    private val blockLine: MutableState<ChatLine?>
) {
  @Composable
  operator fun invoke(
    scope: ColumnScope
  ) {
    // Mute is offered without sign-in. Because muted is a Set, muting an identity that is already
    // muted leaves it unchanged.
    DropdownMenuItem(
      text = { Text("Mute") },
      onClick = {
        lineMenu.value = null
        muted.value = muted.value + line.identity
      },
      leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) }
    )
    // Report and block are only offered to signed-in users allowed to moderate this sender.
    if (signedIn && ChatSafety.canModerate(line.identity, line.mine)) {
      DropdownMenuItem(
        text = { Text("Report") },
        onClick = {
          lineMenu.value = null
          reportLine.value = line
        },
        leadingIcon = { Icon(Icons.Default.Warning, contentDescription = null) }
      )
      // The label shows the line's name, while mute works on its identity.
      DropdownMenuItem(
        text = { Text("Block ${line.name}") },
        onClick = {
          lineMenu.value = null
          blockLine.value = line
        },
        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) }
      )
    }
  }
}
