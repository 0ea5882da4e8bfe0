/*
 * Draws one row of a lazy mail search list. It takes the thread at the given index and renders a
 * ThreadRow with per-thread actions and a flag toggle that shares the coroutine scope and the
 * results state. Change flags for the item scope and the index let the composer skip the row when
 * neither has changed.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.telriRen.gov.np.mail.MailThread
import kotlinx.coroutines.CoroutineScope

class MailSearchItemContent(
    private val items: List<MailThread>,
    private val scope: CoroutineScope,
    private val resultsDelegate: MutableState<List<MailThread>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark which parameters changed since the last composition
        var dirty = changed
        // If the caller hasn't settled itemScope's state, ask the composer: 4 marks it changed, 2
        // marks it unchanged.
        if (changed and 6 == 0) {
            dirty = (if (composer.changed(itemScope)) 4 else 2) or changed
        }
        // Index follows the same rule, with 32 for changed and 16 for unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // On a skip, the row from the previous composition is kept.
        if (dirty and 0x93 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // This throws if index is outside items, so the list must match the item count given to
        // the lazy list.
        val thread = items[index]
        // This group must be closed by the endReplaceGroup call below.
        composer.startReplaceGroup(-445774666)
        ThreadRow(
            thread, null, false,
            ThreadFirstAction(thread),
            ThreadSecondAction,
            ThreadThirdAction(thread),
            MailSearchFlagToggle(scope, resultsDelegate, thread), composer, 25016
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
