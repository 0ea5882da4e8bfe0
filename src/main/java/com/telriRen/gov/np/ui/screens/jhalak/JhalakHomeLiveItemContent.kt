/*
 * Renders the live stream at index as a LiveCard; tapping it pushes that stream's Live route onto
 * JhalakNav.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.jhalak.JhalakApi

@Composable
internal fun LazyItemScope.JhalakHomeLiveItemContent(items: List<JhalakApi.Live>, index: Int) {
    val it = items[index]
    LiveCard(it) { JhalakNav.push(JRoute.Live(it.id)) }
  }
