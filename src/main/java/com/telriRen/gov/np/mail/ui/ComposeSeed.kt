package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailDraft
import java.util.UUID

/**
 * The initial state a compose sheet is opened with: a blank message, a pre-filled
 * reply/forward, or a saved draft to resume.
 *
 * [key] is a fresh identity per seed, so re-opening the composer over a different message
 * (or a different draft) gets a distinct seed.
 */
data class ComposeSeed(
    val draft: MailDraft = MailDraft(),
    /** Editable plain-text body the composer opens with. */
    val body: String = "",
    /** Existing draft being edited, else null. */
    val draftId: String? = null,
    /** The HTML of the message being replied to / forwarded. */
    val quoteHtml: String? = null,
    /** Its plain-text twin. */
    val quoteText: String? = null,
    /** Whether this seed is a reply (as opposed to a forward or a new message). */
    val isReply: Boolean = false,
    val showCc: Boolean = false,
    val key: String = UUID.randomUUID().toString(),
)
