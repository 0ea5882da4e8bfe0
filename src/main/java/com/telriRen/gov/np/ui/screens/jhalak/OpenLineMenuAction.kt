/*
 * Opens a chat line's menu by storing the line id. It skips the user's own lines and lines with an
 * empty identity.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakLiveSession.ChatLine

class OpenLineMenuAction(
    private val line: ChatLine,
    private val lineMenu: MutableState<Long?>
) : () -> Unit {
  override fun invoke() {
    if (!line.mine && line.identity.isNotEmpty()) lineMenu.value = line.id
  }
}
