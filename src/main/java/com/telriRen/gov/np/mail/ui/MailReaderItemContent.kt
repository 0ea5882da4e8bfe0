/*
 * Renders one message of the reader's lazy list as a numbered timeline entry. Numbering continues
 * after the hidden older messages. Per-message expansion lives in a shared snapshot map that is
 * passed on to the timeline body.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope

internal class MailReaderItemContent(
    private val items: List<MailMessage>,
    private val hiddenCount: Int,
    private val expanded: SnapshotStateMap<String, Boolean>,
    private val shownOlder: List<MailMessage>,
    private val me: String,
    private val p: PaperColors,
    private val total: Int,
    private val onLink: (String, String) -> Unit,
    private val detail: MutableState<MailMessage?>,
    private val loadImages: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // Messages missing from the map start collapsed.
        val expandedItem = expanded[m.id] ?: false
        // The 1-based position counts the hidden messages too: with 3 hidden, index 0 shows as 4.
        val number = hiddenCount + index + 1
        // first holds only when nothing is hidden. last is measured against shownOlder's last
        // index, not items'.
        TimelineRail(
            number = number.toString(),
            first = hiddenCount == 0 && index == 0,
            last = index == shownOlder.lastIndex,
        ) {
            MailReaderTimelineBody(
                expandedItem,
                m,
                me,
                p,
                expanded,
                number,
                total,
                onLink,
                detail,
                loadImages = loadImages,
                coroutineScope,
            )
        }
    }
}
