/*
 * Renders the list for the selected tab. Tab 0 reads office documents from DocumentsCache.office
 * and checks officeErr. Any other tab reads vault files from DocumentsCache.files and checks
 * filesErr. Both branches have the same shape: an optional error row first, then a loading row, an
 * empty row or one row per file. The state holders are passed on unchanged to the row composables.
 */
package com.telriRen.gov.np.ui.screens.office

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.OfficeApi
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope

/** The list for the active tab: an error row if there is one, then loading, empty or the files. */
@Composable
internal fun BoxScope.DocumentsListContent(
    tab: MutableIntState,
    officeErr: MutableState<String?>,
    p: PaperColors,
    refreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    router: Router,
    filesErr: MutableState<String?>,
    renaming: MutableState<OfficeApi.OfficeFile?>,
    busy: MutableState<String?>,
    ctx: Context,
    deleting: MutableState<OfficeApi.OfficeFile?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 120.dp),
    ) {
        if (tab.intValue == 0) {
            val office = DocumentsCache.office
            val error = officeErr.value
            // The error row sits above the rest and does not replace it, so if the cache already
            // holds a list, its rows still follow the error.
            if (error != null) item(key = "err") { OfficeErrorItem(error, p, refreshing, scope, router, officeErr, filesErr) }
            when {
                // This check must come before the empty one, because isNullOrEmpty is also true
                // for null. For example, a null office with no error gives the loading row, while
                // a null office with an error falls to else, where the null guard adds nothing, so
                // only the error row shows.
                office == null && officeErr.value == null -> item(key = "loading") { OfficeLoadingItem(p) }
                office.isNullOrEmpty() && officeErr.value == null -> item(key = "empty") { OfficeEmptyItem(p) }
                else -> if (office != null) items(office.size, key = { "o-${office[it].id}" }) {
                    OfficeFileItem(office[it], p, router, tab, renaming, scope, busy, ctx, deleting)
                }
            }
        } else {
            val files = DocumentsCache.files
            val error = filesErr.value
            if (error != null) item(key = "err") { FilesErrorItem(error, p, refreshing, scope, router, officeErr, filesErr) }
            when {
                files == null && filesErr.value == null -> item(key = "loading") { FilesLoadingItem(p) }
                files.isNullOrEmpty() && filesErr.value == null -> item(key = "empty") { FilesEmptyItem(p) }
                else -> if (files != null) items(files.size, key = { "v-${files[it].id}" }) {
                    VaultFileItem(files[it], router, p, tab, scope, busy, ctx)
                }
            }
        }
    }
}
