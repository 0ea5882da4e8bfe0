/*
 * Shows the send-effect sheet over the trimmed draft text. Choosing an effect hides the sheet and
 * hands every composer state holder, plus the chosen SendFx, to sendDraft. Dismissing only hides
 * the sheet, so the draft and the reply draft are left untouched. All sending state stays with the
 * caller, and this file only passes it through.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.chat.ReplyDraft
import com.telriRen.gov.np.ui.chat.SendEffectSheet
import com.telriRen.gov.np.ui.effects.SendFx
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SendEffectContent(
    draft: MutableState<String>,
    showFxSheet: MutableState<Boolean>,
    targetMeta: ChatRowModel?,
    scope: CoroutineScope,
    optimisticIds: MutableSet<String>,
    bubbles: SnapshotStateList<UiBubble>,
    me: String,
    replyDraft: MutableState<ReplyDraft?>,
    byKey: Map<String, ChatMsg>,
    composerError: MutableState<String?>,
    urgentArmed: MutableState<Boolean>,
    notConnected: MutableState<Boolean>,
) {
    // The preview is trimmed here, for example "  hi \n" becomes "hi", while draft.value keeps its
    // original text.
    val preview = draft.value.trim()
    // Each pick forwards the same state holders and adds the chosen effect.
    val onPick: (SendFx) -> Unit = { fx ->
        sendWithEffect(
            showFxSheet = showFxSheet, model = targetMeta, scope = scope,
            optimisticIds = optimisticIds, bubbles = bubbles, me = me,
            draft = draft, replyDraft = replyDraft, byKey = byKey,
            composerError = composerError, urgentArmed = urgentArmed,
            notConnected = notConnected, fx = fx,
        )
    }
    // Dismissing just hides the sheet and sends nothing.
    val onDismiss: () -> Unit = { showFxSheet.value = false }

    SendEffectSheet(
        preview = preview,
        onPick = onPick,
        onDismiss = onDismiss,
    )
}

/** Dismiss the effect sheet, then send the draft with [fx]. */
private fun sendWithEffect(
    showFxSheet: MutableState<Boolean>,
    model: ChatRowModel?,
    scope: CoroutineScope,
    optimisticIds: MutableSet<String>,
    bubbles: SnapshotStateList<UiBubble>,
    me: String,
    draft: MutableState<String>,
    replyDraft: MutableState<ReplyDraft?>,
    byKey: Map<String, ChatMsg>,
    composerError: MutableState<String?>,
    urgentArmed: MutableState<Boolean>,
    notConnected: MutableState<Boolean>,
    fx: SendFx,
) {
    // Hides the sheet before sending, so it is closed whatever sendDraft then does with the draft
    // or composerError.
    showFxSheet.value = false
    // model is passed on unchanged and may be null when the sheet has no target chat.
    sendDraft(
        model = model,
        scope = scope,
        optimisticIds = optimisticIds,
        bubbles = bubbles,
        me = me,
        draft = draft,
        replyDraft = replyDraft,
        byKey = byKey,
        composerError = composerError,
        urgentArmed = urgentArmed,
        notConnected = notConnected,
        fx = fx,
    )
}
