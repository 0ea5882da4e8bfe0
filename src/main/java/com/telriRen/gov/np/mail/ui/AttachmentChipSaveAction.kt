/*
 * Raises busy, fetches the attachment for the given email, writes it to uri and reports the
 * outcome in a toast. It is meant to run once a destination Uri is known.
 */
package com.telriRen.gov.np.mail.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailAttachment
import com.telriRen.gov.np.mail.MailFiles

// Downloads the attachment and copies it into the user-picked location.
internal class AttachmentChipSaveAction(
    private val ctx: Context,
    private val a: MailAttachment,
    private val emailId: String,
    private val uri: Uri,
    private val busy: MutableState<Boolean>,
) {
    suspend fun save() {
        busy.value = true
        try {
            val file = MailFiles.fetch(ctx, a, emailId)
            MailNav.toast(if (MailFiles.saveTo(ctx, file, uri)) "Saved ${a.name}"
            else "Couldn't save the file.")
        } catch (e: Throwable) {
            MailNav.toast(e.message ?: "Download failed.")
        }
        // This runs after both success and any caught failure, so the busy flag is cleared either
        // way.
        busy.value = false
    }
}
