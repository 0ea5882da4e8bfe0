package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.Api

class StatusPostItemContent(
    private val items: List<Api.StatusPost>,
    private val renderPost: @Composable (Api.StatusPost) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size, or items[index] throws IndexOutOfBoundsException.
        val post = items[index]
        renderPost(post)
    }
}
