/*
 * Submits a chat report through ChatSafety.report using values read from the report sheet's
 * mutable state, then clears the sending flag and shows a notice. On success it thanks the user
 * and calls onDismiss; on failure it shows the returned error and leaves onDismiss uncalled.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Connections

internal fun reportSheetInclude(include: MutableState<Boolean>): Boolean = include.value

internal fun reportSheetAlsoBlock(alsoBlock: MutableState<Boolean>): Boolean = alsoBlock.value

internal fun setReportSheetSending(sending: MutableState<Boolean>, value: Boolean) { sending.value = value }

internal fun reportSheetNote(note: MutableState<String>): String = note.value

internal suspend fun sendReport(
    userId: String,
    thread: String,
    r: String,
    msgs: List<ChatSafety.ReportMessage>,
    onDismiss: () -> Unit,
    note: MutableState<String>,
    include: MutableState<Boolean>,
    alsoBlock: MutableState<Boolean>,
    sending: MutableState<Boolean>,
) {
    val error = ChatSafety.report(
        userId,
        thread,
        r,
        reportSheetNote(note),
        reportSheetInclude(include) && msgs.isNotEmpty(),
        msgs,
        reportSheetAlsoBlock(alsoBlock),
    )
    setReportSheetSending(sending, false)
    // A null result means the report was accepted.
    if (error == null) {
        Connections.notify(SafetyCopy.reportThanks)
        onDismiss()
    } else {
        Connections.notify(error)
    }
}
