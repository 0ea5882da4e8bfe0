/*
 * Renames one office document through OfficeApi and shows progress in busy, then updates the
 * cached office list and reloads. Any failure becomes a toast, and busy is cleared in every case.
 */
package com.telriRen.gov.np.ui.screens.office

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.OfficeApi
import kotlinx.coroutines.CoroutineScope

/** Rename an OOXML document, swap it into the cache, then refresh. */
internal suspend fun renameOfficeDocument(
    file: OfficeApi.OfficeFile,
    newName: String,
    busy: MutableState<String?>,
    scope: CoroutineScope,
    router: Router,
    officeErr: MutableState<String?>,
    filesErr: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    ctx: Context,
) {
    try {
        val renamed = OfficeApi.rename(file, newName) { busy.value = "Renaming: $it" }
        // Only the entry with the same id is replaced, and order is kept. A null cache becomes an
        // empty list, so nothing is added.
        DocumentsCache.office = (DocumentsCache.office ?: emptyList()).map { if (it.id == file.id) renamed else it }
        // The reload runs only after a successful rename, because an exception skips it.
        loadDocuments(scope, router, officeErr, filesErr, refreshing)
    } catch (e: Exception) {
        toast(ctx, e.message ?: "Couldn't rename the document.")
    } finally {
        busy.value = null
    }
}
