/*
 * Waits the given delay, suspending without blocking a thread, then runs a sync.
 */
package com.telriRen.gov.np.notes

import kotlinx.coroutines.delay

internal suspend fun requestSync1(delayMs: Long) {
    delay(delayMs)
    NotesRepo.syncNow()
}
