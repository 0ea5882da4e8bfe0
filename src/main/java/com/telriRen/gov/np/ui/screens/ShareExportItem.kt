/*
 * Renders the export action row and chains two steps in order. fetchExport retrieves the signals
 * text using the exporting, exported, snack and undo state. Only inside its callback does
 * shareExport pass that text to the share flow through ctx. The exporting flag drives the row's
 * loading indicator, and failMsg is given only to the share step.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors
import kotlinx.coroutines.CoroutineScope

/**
 * "Share my signals file" list item; fetches the export and hands the
 * result to the share flow.
 */
internal class ShareExportItem(
    private val colors: ChatColors,
    private val exporting: MutableState<Boolean>,
    private val ctx: Context,
    private val failMsg: String,
    private val snack: MutableState<String?>,
    private val undo: MutableState<(suspend () -> Unit)?>,
    private val scope: CoroutineScope,
    private val exported: MutableState<String?>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // loading reads exporting.value during composition, so the row recomposes whenever
        // exporting changes. sub is null, so the row shows no subtitle.
        Action(
colors = colors, icon = Icons.Outlined.Share,
                title = nl("Share my signals file", "मेरो संकेत फाइल सेयर गर्नुहोस्"),
                sub = null,
                loading = exporting.value,
                onClick = {
                    fetchExport(scope, exporting, exported, snack, undo) { text ->
                        shareExport(ctx, failMsg, snack, undo, text)
                    }
                })
    }
}
