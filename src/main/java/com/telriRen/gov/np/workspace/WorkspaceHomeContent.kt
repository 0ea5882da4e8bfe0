/*
 * Builds the workspace home list: fixed intro, loans, SMS import and templates rows, an optional
 * error row, then the user's documents and any shared documents. listState and errState are read
 * during composition, so changing either rebuilds the item set. The templates row gets the same
 * busy and error state objects, so its failures surface in the error row here.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope

// Content of the pull-to-refresh box on the workspace home screen.
@Composable
internal fun BoxScope.WorkspaceHomeContent(
    colors: PaperColors,
    router: Router,
    busyState: MutableState<String?>,
    scope: CoroutineScope,
    errState: MutableState<String?>,
    listState: MutableState<DocList?>,
    confirmState: MutableState<WsDoc?>,
) {
        // Every item gets a stable string key, so Compose can keep each row's state as rows appear
        // or vanish.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 32.dp),
            content = {
                item(key = "intro") {
                    DescriptionItem(colors)
                }
                item(key = "loans") { LoansItem(router = router) }
                item(key = "sms-import") {
                    SmsImportItem(router = router)
                }
                item(key = "tpl-title", content = ComposableSingletonsWorkspaceHomeScreenKt.lambda_1)
                item(key = "templates") { TemplatesRow(busy = busyState, scope = scope, err = errState, router = router) }
                if (errState.value != null) {
                // This row exists only while errState holds a non-null message.
                item(key = "err") {
                    ErrorItem(colors = colors, err = errState)
                }
            }
                val list = listState.value
                val mine = list?.docs
                item(key = "mine-title") { MyDocsHeader(mine = mine) }
                if (mine == null) {
                // A null docs list is shown as loading, which is kept separate from an empty list.
                item(key = "loading") {
                    LoadingItem(colors)
                }
                } else if (mine.isEmpty()) {
                item(key = "empty") {
                    EmptyItem(colors)
                }
                } else {
                // The "m-" prefix here and "s-" for shared docs keep keys unique even if one id is
                // in both lists; LazyColumn rejects duplicate keys.
                items(
                    count = mine.size,
                    key = { idx -> "m-" + mine[idx].id },
                    contentType = { null },
                    itemContent = lambda@{ idx ->
                val doc = mine[idx]
                // Delete only stores the doc in confirmState; nothing is removed here.
                DocCard(d = doc, onOpen = OpenWorkspaceAction(router, doc), onDelete = { confirmState.value = doc })
                    },
                )
                }
                val shared = listState.value?.shared ?: emptyList()
                if (shared.isNotEmpty()) {
                // The shared header and rows are skipped entirely when shared is empty or no list
                // has loaded yet.
                item(key = "shared-title", content = ComposableSingletonsWorkspaceHomeScreenKt.lambda_2)
                items(
                    count = shared.size,
                    key = { idx -> "s-" + shared[idx].id },
                    contentType = { null },
                    itemContent = lambda@{ idx ->
                val doc = shared[idx]
                // Shared docs get an open action but no delete callback.
                DocCard(d = doc, onOpen = OpenWorkspaceAction(router, doc), onDelete = null)
                    },
                )
            }
            }
        )
}
