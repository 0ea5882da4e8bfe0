package com.telriRen.gov.np.mail.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailAttachment
import com.telriRen.gov.np.mail.MailFiles
import com.telriRen.gov.np.mail.MailThreadDetail
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun fileName(state: MutableState<String>): String = state.value

private fun setFileName(state: MutableState<String>, value: String) {
    state.value = value
}

// Fetch the attachment, then hand it to the platform opener.
internal fun doOpen(
    scope: CoroutineScope,
    context: Context,
    attachment: MailAttachment,
    emailId: String,
    busy: MutableState<Boolean>,
) {
    scope.launch {
        // Set before the fetch so the flag covers both the download and the open.
        busy.value = true
        try {
            val file = MailFiles.fetch(context, attachment, emailId)
            MailFiles.open(context, file, attachment.type)
        } catch (e: CancellationException) {
            busy.value = false
            throw e
        } catch (e: Throwable) {
            // Falls back to a fixed text when the exception carries no message.
            MailNav.toast(e.message ?: "Download failed.")
        }
        // Reached after a successful open or after the failure toast, because every other Throwable is
        // caught above, so the busy flag is cleared either way.
        busy.value = false
    }
}

private fun setDetail(state: MutableState<MailThreadDetail?>, value: MailThreadDetail?) {
    state.value = value
}

private fun setSelectedId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPair(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    state.value = value
}
