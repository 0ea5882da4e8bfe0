/*
 * Builds the button for an attachment prompt. Its click handler clears the shared confirm state,
 * then branches on what. The open branch hands scope, context, attachment, email id and the busy
 * flag to doOpen. The save branch only starts the location picker, so no download starts in this
 * class.
 */
package com.telriRen.gov.np.mail.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailAttachment
import com.telriRen.gov.np.mail.MailFiles
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope

// Confirm-dialog action: closes the prompt, then opens the attachment or
// asks where to save it.
internal class AttachmentChipButtonContent(
    private val what: String,
    private val saver: ManagedActivityResultLauncher<String, Uri?>,
    private val a: MailAttachment,
    private val confirm: MutableState<String?>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val emailId: String,
    private val busy: MutableState<Boolean>,
    private val p: PaperColors,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                confirm.value = null
                if (what == "open") {
                    doOpen(scope, ctx, a, emailId, busy)
                } else {
                    // Any value of what other than exactly "open" lands here. The picker is seeded
                    // with MailFiles.safeName of the attachment name rather than the raw name.
                    saver.launch(MailFiles.safeName(a.name))
                }
            },
            content = { AttachmentChipTextLambda(what, p)(this) },
        )
    }
}
