package com.telriRen.gov.np.ui.notes

import com.telriRen.gov.np.notes.Note

// Maps a list index to the content type of the note at that position.
internal fun NotesList_items_type_lookup(contentType: (Note) -> Any?, items: List<Note>): (Int) -> Any? = { contentType(items[it]) }
