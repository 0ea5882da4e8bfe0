/*
 * Forwards a map tap at la, lo to the route pick.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context

internal suspend fun tapRoute(pick: RoutePick, ctx: Context, la: Double, lo: Double) {
    pick.tapTo(ctx, la, lo)
}
