package com.telriRen.gov.np.notes

/** How a note's body decrypted. */
enum class NoteState { Ok, Broken, NeedsKey }
