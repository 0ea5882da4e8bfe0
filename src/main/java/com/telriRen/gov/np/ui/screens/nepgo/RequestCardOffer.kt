package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi

/** Driver offer on a board request (`requestCardOffer`): sends the offer with the request's ETA in seconds.
 * An offer that is not accepted marks the card as `sent`; `onResult` always receives the response.
 * A precondition failure opens the GoOnline gate on the session instead of showing an error; any other
 * error surfaces as `err`. `busy` is cleared afterwards. */
internal suspend fun requestCardOffer(
    r: NepGoApi.BoardRequest,
    onResult: (NepGoApi.OfferResp) -> Unit,
    session: NepGoSession?,
    sent: MutableState<Boolean>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Converts the minutes to seconds as a Long before multiplying, so a large ETA cannot
        // overflow Int; e.g. 12 min sends 720.
        val resp = NepGoApi.offer(r.id, r.eta_min.toLong() * 60)
        if (!resp.accepted) sent.value = true
        onResult(resp)
    } catch (e: Throwable) {
        if (e.isPrecondition() && session != null) session.precondition(GateAction.GoOnline)
        else err.value = errText(e)
    }
    // Reached after success and after any caught failure, so the card never stays busy.
    busy.value = false
}
