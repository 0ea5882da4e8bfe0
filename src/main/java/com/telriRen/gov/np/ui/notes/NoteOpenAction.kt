/*
 * Builds a click handler that opens note n by id, but only when its state is Ok.
 */
package com.telriRen.gov.np.ui.notes

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NoteState

internal fun noteOpenAction(n: Note, router: Router): () -> Unit = {
    if (n.state == NoteState.Ok) router.openNote(n.id)
}
