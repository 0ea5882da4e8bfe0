/*
 * Shows the people-to-follow row as one item of a lazy list, passing the router straight through.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.Router

@Composable
internal fun LazyItemScope.PeopleToFollowItem(router: Router) {
    PeopleToFollowRow(router)
}
