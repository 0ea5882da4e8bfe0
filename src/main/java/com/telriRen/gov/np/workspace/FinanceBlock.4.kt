package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readAmount(state: MutableState<String>): String = state.value
private fun readCategory(state: MutableState<String>): String = state.value
private fun readNote(state: MutableState<String>): String = state.value
private fun readDate(state: MutableState<String>): String = state.value
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun readError(state: MutableState<String?>): String? = state.value
private fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * Validates the typed amount and saves a new manual entry, showing it at once
 * and replacing or removing it when the server answers.
 */
private fun quickAddSubmit(
    kind: String,
    ws: WsCtx,
    scope: CoroutineScope,
    amount: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    category: MutableState<String>,
    note: MutableState<String>,
    date: MutableState<String>
) {
    val paise = Money.parseAmount(readAmount(amount))
    // A null result means the text was rejected, so nothing is added and busy stays as it was.
    if (paise == null) {
        setError(error, nl(
            "Enter an amount, for example 450",
            "रकम लेख्नुहोस्, जस्तै ४५०"
        ))
        return
    }
    // Clear any earlier error so a past failure is not shown while this attempt runs.
    setError(error, null)
    setBusy(busy, true)
    val now = System.currentTimeMillis()
    val optimistic = Entry(
        id = "tmp-${now}",
        kind = kind,
        amountPaise = paise,
        currency = "NPR",
        category = readCategory(category),
        note = readNote(note).trim(),
        occurredAt = readDate(date),
        source = "manual",
        workspaceId = ws.docId,
        createdAt = now,
        updatedAt = now
    )
    // Show instantly; reconcile with the server row (or roll back) below.
    ws.entryAdded(optimistic, card = false)
    scope.launch {
        try {
            val saved = WorkspaceApi.createEntry(
                kind = kind,
                amountPaise = paise,
                category = readCategory(category),
                note = readNote(note).trim(),
                occurredAt = readDate(date),
                workspaceId = ws.docId
            )
            ws.entryReplaced(optimistic, saved)
            // The amount and note are cleared only after a successful save. On failure they stay
            // filled so the entry can be retried.
            setAmount(amount, "")
            setNote(note, "")
        } catch (e: Exception) {
            // Remove the temporary row so the list never keeps an entry the server did not store.
            ws.entryRemoved(optimistic, card = false)
            setError(error, wsErrorText(e, nl(
                "Could not add that entry.", "प्रविष्टि थप्न सकिएन।"
            )))
        } finally {
            // Busy ends whether the save succeeded or failed.
            setBusy(busy, false)
        }
    }
}
