/*
 * Shows the bilingual section title for the user's documents.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl

@Composable
internal fun LazyItemScope.MyDocsHeader(mine: List<WsDoc>?) {
    run {
        // When mine is null only the title shows; with three documents it reads "My documents  3",
        // with two spaces before the count.
        val s = nl("My documents", "मेरा कागजातहरू") + (if (mine == null) "" else "  " + mine.size)
        SectionTitle(s)
    }
}
