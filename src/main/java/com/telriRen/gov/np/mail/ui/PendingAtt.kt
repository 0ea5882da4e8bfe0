package com.telriRen.gov.np.mail.ui

import android.net.Uri
import com.telriRen.gov.np.mail.MailAttachment

/** One attachment being added to a message. */
internal class PendingAtt(
    val key: String,
    val name: String,
    val size: Long,
    val att: MailAttachment?,
    val error: String? = null,
    /** Content URI of the file, if any. */
    val uri: Uri? = null,
)
