/*
 * Adds JhalakHomeStrip, given the router, as one item in the home screen's lazy list.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.ui.screens.jhalak.JhalakHomeStrip

@Composable
internal fun LazyItemScope.HomeScreenJhalakItem(router: Router) {
    JhalakHomeStrip(router)
}
