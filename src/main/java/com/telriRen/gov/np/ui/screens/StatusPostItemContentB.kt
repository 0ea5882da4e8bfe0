/*
 * Holds a post list and renderer, then draws the post at the requested index when invoked.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.Api

class StatusPostItemContentB(
    private val items: List<Api.StatusPost>,
    private val renderPost: @Composable (Api.StatusPost) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val post = items[index]
        renderPost(post)
    }
}
