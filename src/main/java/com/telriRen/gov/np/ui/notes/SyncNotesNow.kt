/*
 * Suspends while delegating to NotesRepo.syncNow; being private, only this file can call it.
 */
package com.telriRen.gov.np.ui.notes

import com.telriRen.gov.np.notes.NotesRepo

private suspend fun syncNotesNow() = NotesRepo.syncNow()
