/*
 * Renders the template card at index i. It builds the card's create callback and derives the
 * card's busy and enabled flags from the shared busy state.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.Router

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.TemplateItem(
    items: List<WsTemplate>,
    busy: MutableState<String?>,
    scope: CoroutineScope,
    err: MutableState<String?>,
    router: Router,
    i: Int,
) {
    run {
        val t = items[i]
        val onCreate = CreateTemplateAction(t, scope, busy, err, router)
        // busy holds the key of the template currently being created, or null when idle
        val isBusy = busy.value == t.key
        // Every card gets enabled false while any key is set. For example, busy "x" marks card "x"
        // as busy and disables all cards, including "x".
        val enabled = busy.value == null
        TemplateCard(t, isBusy, enabled, onCreate)
    }
}
