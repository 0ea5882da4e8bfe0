/*
 * Renders the vault file at a list index as a row with Open and Share actions, opening through the
 * router at the tab read at click time and sharing asynchronously under a busy message. Unlike the
 * office rows it has no rename or delete and never marks a row protected.
 */
package com.telriRen.gov.np.ui.screens.office

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.OfficeFormats
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Item content of the vault-files list: one DocRow per file with Open/Share actions. Files not
 * owned by the signed-in user are marked as shared. Reads `relTime` from the enclosing file. */
internal class VaultItemContent(
    private val items: List<Api.VaultFile>,
    private val router: Router,
    private val colors: PaperColors,
    private val tabState: MutableIntState,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val ctx: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        val file = items[i]
        // The shared label appears when relation is "shared" or a non-empty owner_id differs from
        // router.userId; an empty owner_id alone never triggers it. Only nulls are removed, so an
        // empty relTime drops out while the size is kept even if empty.
        DocRow(
            colors, name = file.name, extText = OfficeFormats.extOf(file.name), meta = listOf(
                if (file.relation == "shared" || (file.owner_id.isNotEmpty() && file.owner_id != router.userId)) "Shared with you" else null,
                relTime(file.created_at_ms).takeIf { it.isNotEmpty() },
                OfficeFormats.formatSize(file.size_bytes),
            ).filterNotNull().joinToString(" · "),
            protected = false,
            onClick = { router.openVault(file.file_id, file.name, tab = tabState.intValue) },
            actions = listOf(
                "Open" to { router.openVault(file.file_id, file.name, tab = tabState.intValue) },
                "Share" to {
                    // busy shows "Preparing…" during the share and is always reset, because
                    // runCatching turns a failure into a toast.
                    scope.launch {
                        busy.value = "Preparing…"
                        runCatching { Api.shareVaultFile(ctx, file) }
                            .onFailure { ctx.toast("Share failed: ${it.message ?: "try again"}") }
                        busy.value = null
                    }
                },
            ),
        )
    }
}
