/*
 * Forwards a weather refresh to the hub state with the given context.
 */
package com.telriRen.gov.np.ui.screens.hub

import android.content.Context

private suspend fun refreshWeatherBlock(state: HubState, ctx: Context) {
    state.refreshWeather(ctx)
}
