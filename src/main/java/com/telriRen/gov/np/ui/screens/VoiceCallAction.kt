package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.CallKind
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api

/**
 * The call button opens a voice call with the contact, falling back to
 * "Member" when the display name is blank.
 */
internal fun VoiceCallAction(router: Router, contact: Api.Contact): () -> Unit = {
    router.openCall(
        contact.user_id,
        CallKind.Voice,
        contact.display_name.ifBlank { "Member" },
    )
}
