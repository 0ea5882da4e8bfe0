/*
 * Renders the office file at a list index as a row whose actions write to state holders and a
 * router supplied by the caller. Open and row clicks navigate using the tab value read at click
 * time. Rename and Delete only set the renaming or deleting state, leaving the follow-up to
 * whoever observes it. Share runs in the given scope and shows a busy message meanwhile.
 */
package com.telriRen.gov.np.ui.screens.office

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.OfficeApi
import com.telriRen.gov.np.core.OfficeFormats
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Item content of the office-files list: one DocRow per file with Open/Rename/Share/Delete
 * actions. Reads `relTime` from the enclosing file. */
internal class OfficeItemContent(
    private val items: List<OfficeApi.OfficeFile>,
    private val colors: PaperColors,
    private val router: Router,
    private val tabState: MutableIntState,
    private val renaming: MutableState<OfficeApi.OfficeFile?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val ctx: Context,
    private val deleting: MutableState<OfficeApi.OfficeFile?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        // items[i] throws if the index passes the list end, so the list's item count must equal
        // items.size.
        val file = items[i]
        // Meta drops empty parts before joining: with only a size it is just that size, otherwise
        // time and size joined by " · ". Rename and Delete lambdas are remembered per file,
        // keeping one instance across recompositions.
        DocRow(
            colors, name = file.name,
            extText = OfficeFormats.extOf(file.name).ifEmpty { file.ext },
            meta = listOf(relTime(file.modifiedMs), OfficeFormats.formatSize(file.size))
                .filter { it.isNotEmpty() }.joinToString(" · "),
            protected = file.`protected`,
            onClick = { router.openOffice(file.office_id, file.name, tab = tabState.intValue) },
            actions = listOf(
                "Open" to { router.openOffice(file.office_id, file.name, tab = tabState.intValue) },
                "Rename" to remember(file) { { renaming.value = file } },
                "Share" to {
                    // busy is set before the call and cleared after it, and runCatching stops a
                    // failure from skipping the reset.
                    scope.launch {
                        busy.value = "Preparing…"
                        // On failure the toast uses the exception message, or "try again" when it
                        // has none.
                        runCatching { Api.shareOfficeFile(ctx, file) }
                            .onFailure { ctx.toast("Share failed: ${it.message ?: "try again"}") }
                        busy.value = null
                    }
                },
                "Delete" to remember(file) { { deleting.value = file } },
            ),
        )
    }
}
