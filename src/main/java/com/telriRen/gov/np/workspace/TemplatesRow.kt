/*
 * Lays out every template from Templates.ALL in a horizontal lazy row with 16dp side padding and
 * 10dp gaps. Each template is rendered through TemplateItem, which receives the shared busy and
 * error states, the coroutine scope and the router.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.Router

import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.lazy.items

@Composable
internal fun LazyItemScope.TemplatesRow(
    busy: MutableState<String?>,
    scope: CoroutineScope,
    err: MutableState<String?>,
    router: Router,
) {
    run {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val items = Templates.ALL
            // Items are keyed by template key, so item state follows its template if the list
            // order changes. The null content type puts all items in one reuse group.
            items(items.size, KeyFunction({ it.key }, items), ContentTypeFunction(NullContentType, items)) { i -> TemplateItem(items, busy, scope, err, router, i) }
        }
    }
}
