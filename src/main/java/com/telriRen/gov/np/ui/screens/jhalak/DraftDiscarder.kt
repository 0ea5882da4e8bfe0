/*
 * Asks the server to discard a draft by its id, silently ignoring any failure.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

internal suspend fun discardSoundDraft(
    draft: JhalakApi.SoundDraft,
) {
    runCatching { JhalakApi.discardSoundDraft(draft.id) }
}
