package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context

/**
 * Pairs [Here.locate] with its Android Context so the call site reduces to a
 * single suspend call. Exposed as `suspend operator fun invoke()`.
 */
internal class LocateHere(
    private val here: Here,
    private val ctx: Context,
) {
    /**
     * Suspends until here.locate(ctx) returns; anything it throws reaches the caller.
     */
    suspend operator fun invoke() {
        here.locate(ctx)
    }
}
