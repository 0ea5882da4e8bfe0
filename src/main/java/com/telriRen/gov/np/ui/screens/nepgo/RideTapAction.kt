/*
 * Passes a tapped latitude and longitude to the pick's tapTo.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context

private suspend fun rideTapAction(
    pick: RoutePick, ctx: Context,
    la: Double, lo: Double,
) = pick.tapTo(ctx, la, lo)
