package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api

/** The contacts tap action: open a direct chat with that contact. */
internal fun OpenChatAction(router: Router, contact: Api.Contact): () -> Unit = {
    router.openChat(contact.user_id)
}
