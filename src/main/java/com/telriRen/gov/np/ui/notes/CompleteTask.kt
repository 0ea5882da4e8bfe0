package com.telriRen.gov.np.ui.notes

import androidx.compose.runtime.MutableIntState

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.Connections

import org.json.JSONObject

import kotlin.coroutines.cancellation.CancellationException

/**
 * Complete a task (`POST /v1/tasks/:id/decide` `{decision:"complete"}`),
 * then bump the refresh counter so the list re-pulls.
 */
internal suspend fun completeTask(t: JSONObject, refresh: MutableIntState) {
    // Any failure is reported and returns early, so the counter is not bumped and the list is not re-pulled.
    try {
        Api.rawJson(
            "POST", "/v1/tasks/${t.optString("id")}/decide",
            JSONObject().put("decision", "complete").toString(),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        Connections.notify("Couldn't complete the task. Try again.")
        return
    }
    // Changing the counter is what prompts the re-pull.
    try { refresh.intValue = refresh.intValue + 1 } catch (_: Throwable) {}
}
