package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * List item showing an empty note that names the tag.
 */
internal class TagEmptyItem(
    private val tag: String
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope) {
        EmptyNote("Nothing tagged #$tag yet.")
    }
}
