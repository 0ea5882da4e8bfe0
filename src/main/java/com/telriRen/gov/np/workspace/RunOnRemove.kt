package com.telriRen.gov.np.workspace

/** Runs the limit form's remove callback. */
internal suspend fun runOnRemove(onRemove: suspend () -> Unit) {
    // Suspends until onRemove finishes; its exceptions reach the caller.
    onRemove()
}
