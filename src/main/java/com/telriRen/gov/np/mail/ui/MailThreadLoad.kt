/*
 * Suspending entry point that passes the thread id, the context and the screen's state holders on
 * to load, unchanged and in the same order.
 */
package com.telriRen.gov.np.mail.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telriRen.gov.np.mail.MailThreadDetail

internal suspend fun loadMailThreadDetail(
    threadId: String,
    loadImages: MutableState<Boolean>,
    detail: MutableState<MailThreadDetail?>,
    flagged: MutableState<Boolean>,
    context: Context,
    expanded: SnapshotStateMap<String, Boolean>,
    showAllOlder: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    load(threadId, loadImages, detail, flagged, context, expanded, showAllOlder, error)
}
