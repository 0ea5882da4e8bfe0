/*
 * Purges stale captures, keeping restoredCapture and anything after openedAt minus two seconds.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context

internal fun purgeStaleCaptures(ctx: Context, openedAt: Long, restoredCapture: String?) =
    KycImage.purgeStale(ctx, keepAfterMs = openedAt - 2_000L, keepName = restoredCapture)
