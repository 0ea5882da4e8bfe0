/*
 * Title text for blocking a live, naming the owner by handleText.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.jhalak.JhalakApi

class LiveBlockTitle(
    private val live: JhalakApi.Live
) {
  @Composable
  operator fun invoke() {
    Text("Block ${live.owner.handleText}")
  }
}
