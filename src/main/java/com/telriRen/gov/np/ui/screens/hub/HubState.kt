package com.telriRen.gov.np.ui.screens.hub

import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.HubApi
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.workspace.WsTask

/** Shared state of the hub screen. */
class HubState {
    /**
     * Starts empty and is not Compose state, so changing it does not recompose.
     */
    var userId: String = ""
    var weather by mutableStateOf<HubApi.Weather?>(null)

    /** Place label shown with the weather. */
    var weatherPlace by mutableStateOf("")

    /** The fix the weather came from. */
    var weatherFix: Location? = null
    var weatherLoading by mutableStateOf(false)
    /**
     * Null here and below means not loaded yet, which differs from an empty list.
     */
    var meetings by mutableStateOf<List<Api.Meeting>?>(null)
    var placeWeather by mutableStateOf<Pair<String, HubApi.WeatherAt>?>(null)
    var myLocation by mutableStateOf<Location?>(null)
    var tasks by mutableStateOf<List<WsTask>?>(null)
    var unread by mutableStateOf<UnreadSummary?>(null)
    var loans by mutableStateOf<LoansSummary?>(null)
    var recs by mutableStateOf<List<RecsApi.FeedPost>?>(null)
}

/** What the chats card shows: how many threads have unread messages, and how many messages that is. */
data class UnreadSummary(val chats: Int, val messages: Long)

/** What the loans card shows: the balances of the loan summary and the open loans by next due date. */
data class LoansSummary(val totals: com.telriRen.gov.np.workspace.LoanTotals, val loans: List<com.telriRen.gov.np.workspace.Loan> = emptyList())
