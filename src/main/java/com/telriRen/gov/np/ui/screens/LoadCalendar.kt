/*
 * Suspends while calendarScreenRefresh runs, handing it the router and both state holders
 * unchanged, and returns once that call returns.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api

internal suspend fun loadCalendar(router: Router, meetings: MutableState<List<Api.Meeting>>, loaded: MutableState<Boolean>) {
    calendarScreenRefresh(router, meetings, loaded)
}
