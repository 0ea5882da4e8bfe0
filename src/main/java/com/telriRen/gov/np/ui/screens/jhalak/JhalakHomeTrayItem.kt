/*
 * Draws the stories tray for router.userId from tray's entries, then a divider.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakApi

@Composable
internal fun LazyItemScope.JhalakHomeTrayItem(
  router: Router,
  tray: MutableState<List<JhalakApi.TrayEntry>>,
) {
    // Reading tray.value during composition makes this item recompose whenever the tray list is
    // replaced.
    StoriesTray(router.userId, tray.value)
    HorizontalDivider(color = Jx.line)
  }
