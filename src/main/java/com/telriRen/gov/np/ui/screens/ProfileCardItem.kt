/*
 * Exposes ProfileCard as a lazy list item, passing the router straight through.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.Router

@Composable
fun LazyItemScope.ProfileCardItem(router: Router) {
    ProfileCard(router)
}
