package com.telriRen.gov.np.ui.notes

import com.telriRen.gov.np.notes.Note

// Maps a list index to the key of the note at that position.
internal fun NotesList_items_key_lookup(key: (Note) -> Any, items: List<Note>): (Int) -> Any = { key(items[it]) }
