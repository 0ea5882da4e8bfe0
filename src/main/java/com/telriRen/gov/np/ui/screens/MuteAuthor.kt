/*
 * Returns a suspend action that, when run, sends mute_author feedback, calls onDismiss, then gives
 * onRemove a notice and an Author removal.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl

internal fun muteAuthor(author: RecsApi.AuthorControl, onDismiss: () -> Unit, onRemove: (String, RecsRemoval, suspend () -> Unit) -> Unit, h: String): suspend () -> Unit = {
    RecsApi.feedback("mute_author", author = author.handle); onDismiss()
    onRemove(nl("${h} muted.", "${h} म्युट गरियो।"), RecsRemoval.Author(author.handle.trimStart('@'))) {
        RecsApi.feedback("unmute_author", author = author.handle)
    }
}
