package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailPrefs
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * Discard button: closes the compose screen, clears the local draft and
 * deletes the server draft in the background.
 */
@Composable
internal fun MailComposeScreenDiscardButton(
    localKey: String,
    confirmDiscard: MutableState<Boolean>,
    closed: MutableState<Boolean>,
    draftId: MutableState<String?>,
    p: PaperColors
) {
        // The draft id is read before the pop and the background job. The delete then targets the
        // draft that was open at click time, even if draftId changes afterwards.
        TextButton(onClick = {
        confirmDiscard.value = false
        closed.value = true
        val server = draftId.value
        MailPrefs.clearLocalDraft(localKey)
        MailNav.pop()
        MailNav.background {
            // With no server draft there is nothing to delete, so only the local list is
            // refreshed.
            if (server == null) MailRepo.bumpLocal() else {
            // A failed server delete is ignored; the local list is refreshed either way
                runCatching { MailApi.deleteDraft(server) }
                MailRepo.bumpLocal()
            }
        }
        MailNav.toast("Draft discarded")
        }) { Text("Discard", color = p.danger) }
}
