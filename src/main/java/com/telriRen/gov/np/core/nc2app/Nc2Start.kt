package com.telriRen.gov.np.core.nc2app

import android.util.Log
import kotlinx.coroutines.sync.withLock

/** Bootstrap messaging for [userId] under the mutex; on failure log it and report an error while still starting. */
internal suspend fun startSession(userId: String) {
    try {
        Nc2.mutex.withLock { Nc2.bootstrapLocked(userId) }
        // This runs outside the mutex.
        if (Nc2.isActive()) Nc2.afterActive()
    } catch (e: Throwable) {
        Log.w("NC2", "bootstrap failed: ${e.message}")
        // The error is set only while still Starting, so a phase set elsewhere during bootstrap is
        // not overwritten.
        if (Nc2.status.value.phase == Nc2.Phase.Starting) {
            Nc2.setStatus(Nc2.Phase.Error, "Can't reach secure messaging right now")
        }
    }
}
