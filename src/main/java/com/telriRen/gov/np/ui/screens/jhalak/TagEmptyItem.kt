/*
 * Lazy-list item that shows an EmptyNote whose message names the tag with a leading #.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.TagEmptyItem(tag: String) {
        EmptyNote("Nothing tagged #$tag yet.")
}
