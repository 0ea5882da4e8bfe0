/*
 * Closes a chat line's menu by clearing the open line's id.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState

class DismissLineMenuAction(
    private val lineMenu: MutableState<Long?>
) : () -> Unit {
  override fun invoke() {
    lineMenu.value = null
  }
}
