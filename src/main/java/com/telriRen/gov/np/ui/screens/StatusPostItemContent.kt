/*
 * Renders the status post at a given list position through a caller-supplied renderer.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.Api

@Composable
fun LazyItemScope.StatusPostItemContent(
    items: List<Api.StatusPost>,
    index: Int,
    renderPost: @Composable (Api.StatusPost) -> Unit,
) {
    // An index outside items throws here.
    val post = items[index]
    renderPost(post)
}
