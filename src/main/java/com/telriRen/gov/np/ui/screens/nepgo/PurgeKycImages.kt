package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context

/**
 * Pure [KycImage] disk-cache purge, isolated so the screen references a named
 * class instead of an inline `suspend { ... }` block. Removes stale entries
 * via [KycImage.purgeStale] with its default arguments.
 */
internal class PurgeKycImages(
    private val ctx: Context,
) {
    /**
     * Not suspend: the purge runs right away on the caller's thread.
     */
    operator fun invoke() {
        KycImage.purgeStale(ctx.applicationContext)
    }
}
