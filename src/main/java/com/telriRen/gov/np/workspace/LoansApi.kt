/*
 * Wraps the loan endpoints as suspend calls that build a JSON body and send it through
 * WorkspaceApi.obj. Most calls then parse the reply with Loan.from and return it. Per-loan URLs
 * come from path, which passes ids through WorkspaceApi.enc. The object keeps no state between
 * calls, so the calls may run in any order.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the `/v1/loans` API.
 */
object LoansApi {

    /**
     * For example, path("42", "/dispute") gives "/v1/loans/" + enc("42") + "/dispute"; with the
     * default empty tail it is the loan's own URL, which get uses.
     */
    private fun path(id: String, tail: String = "") =
        "/v1/loans/${WorkspaceApi.enc(id)}$tail"

    /**
     * The body defaults to a fresh empty JSONObject, so calls such as delete and confirmRepayment
     * need no body argument.
     */
    private suspend fun post(url: String, body: JSONObject = JSONObject()): JSONObject =
        WorkspaceApi.obj("POST", url, body = body)

    /**
     * Every call that changes a loan and returns it goes through here.
     */
    private suspend fun loanPost(url: String, body: JSONObject = JSONObject()): Loan =
        Loan.from(post(url, body))

    /**
     * Drafts are serialized with toJson and keep their list order.
     */
    private fun items(drafts: List<LoanDraftItem>): JSONArray =
        JSONArray().also { a -> drafts.forEach { a.put(it.toJson()) } }

    /**
     * The tab name goes in the query string, not in the path.
     */
    suspend fun list(tab: String): LoanList =
        LoanList.from(WorkspaceApi.obj("GET", "/v1/loans", query = mapOf("tab" to tab)))

    suspend fun get(id: String): Loan = Loan.from(WorkspaceApi.obj("GET", path(id)))

    /**
     * New record. A non-blank [counterparty] is sent as-is; otherwise a non-blank [name]
     * is sent instead.
     */
    suspend fun create(
        direction: String,
        counterparty: String?,
        name: String?,
        amountPaisa: Long,
        lentOn: String,
        note: String,
        interestBps: Int,
        schedule: List<LoanDraftItem>,
        idempotencyKey: String,
    ): Loan {
        // Currency is always "NPR" and the amount is in paisa; the idempotency key is always sent.
        val body = JSONObject()
            .put("direction", direction)
            .put("amount_paisa", amountPaisa)
            .put("currency", "NPR")
            .put("lent_on", lentOn)
            .put("idempotency_key", idempotencyKey)
        // If counterparty is non-blank, name is never sent even when given; counterparty goes
        // untrimmed, while name is trimmed and cut to 80 characters; if both are blank, neither
        // key is set.
        if (!counterparty.isNullOrBlank()) body.put("counterparty", counterparty)
        else if (!name.isNullOrBlank()) body.put("name", name.trim().take(80))
        // Notes are trimmed and then capped at 500 characters; a blank note sends no key.
        if (note.isNotBlank()) body.put("note", note.trim().take(500))
        // Zero or negative interest leaves interest_bps out entirely.
        if (interestBps > 0) body.put("interest_bps", interestBps)
        // An empty schedule sends no "schedule" key.
        if (schedule.isNotEmpty()) body.put("schedule", items(schedule))
        return Loan.from(post("/v1/loans", body))
    }

    /** Acknowledges the loan, optionally attaching a repayment schedule. */
    suspend fun acknowledge(id: String, schedule: List<LoanDraftItem>?): Loan {
        val body = JSONObject()
        // A null schedule and an empty one both send an empty body.
        if (!schedule.isNullOrEmpty()) body.put("schedule", items(schedule))
        return loanPost(path(id, "/acknowledge"), body)
    }

    /**
     * The reason is trimmed but not length-capped.
     */
    suspend fun dispute(id: String, reason: String): Loan =
        loanPost(path(id, "/dispute"), JSONObject().put("reason", reason.trim()))

    /** Proposes a repayment schedule; see [acceptSchedule] and [rejectSchedule]. */
    suspend fun proposeSchedule(id: String, schedule: List<LoanDraftItem>): Loan =
        loanPost(path(id, "/schedule"), JSONObject().put("items", items(schedule)))

    /**
     * proposalId picks which proposal is accepted; it goes in the body, not the URL.
     */
    suspend fun acceptSchedule(id: String, proposalId: String): Loan =
        loanPost(path(id, "/schedule/accept"), JSONObject().put("proposal_id", proposalId))

    suspend fun rejectSchedule(id: String, proposalId: String): Loan =
        loanPost(path(id, "/schedule/reject"), JSONObject().put("proposal_id", proposalId))

    /** Records a repayment. */
    suspend fun repay(
        id: String, amountPaisa: Long, paidOn: String, note: String,
        idempotencyKey: String,
    ): Loan = loanPost(
        path(id, "/repayments"),
        JSONObject()
            .put("amount_paisa", amountPaisa)
            .put("paid_on", paidOn)
            .put("idempotency_key", idempotencyKey)
            .also { if (note.isNotBlank()) it.put("note", note.trim().take(500)) },
    )

    /** Confirms receipt of a recorded repayment. */
    suspend fun confirmRepayment(id: String, rid: String): Loan =
        loanPost(path(id, "/repayments/${WorkspaceApi.enc(rid)}/confirm"))

    /**
     * The repayment id rid is encoded separately from the loan id.
     */
    suspend fun rejectRepayment(id: String, rid: String): Loan =
        loanPost(path(id, "/repayments/${WorkspaceApi.enc(rid)}/reject"))

    /**
     * Same body shape as dispute and badDebt; only the endpoint differs.
     */
    suspend fun writeOff(id: String, reason: String): Loan =
        loanPost(path(id, "/write-off"), JSONObject().put("reason", reason.trim()))

    suspend fun badDebt(id: String, reason: String): Loan =
        loanPost(path(id, "/bad-debt"), JSONObject().put("reason", reason.trim()))

    /** Reopens the record, optionally with a new [amountPaisa] and a [note]. */
    suspend fun reopen(id: String, amountPaisa: Long? = null, note: String? = null): Loan {
        val body = JSONObject()
        // A null amount omits the key, but 0 is sent as a value.
        if (amountPaisa != null) body.put("amount_paisa", amountPaisa)
        if (!note.isNullOrBlank()) body.put("note", note.trim().take(500))
        return loanPost(path(id, "/reopen"), body)
    }

    /** Returns when another reminder would be permitted. */
    suspend fun remind(id: String): Long =
        post(path(id, "/remind")).optLong("next_allowed_ms")

    /**
     * muted is sent as a JSON boolean, so true and false both reach the server.
     */
    suspend fun mute(id: String, muted: Boolean): Loan =
        loanPost(path(id, "/mute"), JSONObject().put("muted", muted))

    suspend fun delete(id: String) {
        // The reply is discarded.
        post(path(id, "/delete"))
    }

    /** Reverses an event; returns the updated loan if the server sends one. */
    suspend fun undo(eventId: String): Loan? {
        // Undo addresses an event id under /v1/loans rather than a per-loan path.
        val r = post("/v1/loans/undo", JSONObject().put("event_id", eventId))
        // optJSONObject gives null when "loan" is missing or not an object, and then undo returns
        // null.
        return r.optJSONObject("loan")?.let { Loan.from(it) }
    }

    /** Searches people matching [q]; entries without a handle or public id are dropped. */
    suspend fun people(q: String): List<LoanPerson> {
        // The query is trimmed and capped at 80 characters before sending.
        val r = WorkspaceApi.obj("GET", "/v1/loans/people", query = mapOf("q" to q.trim().take(80)))
        // A reply without a "people" array yields an empty list.
        val arr = r.optJSONArray("people") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map {
                // A JSON null read through optString becomes the text "null", which is mapped to
                // an empty string; a leading "@" is removed, so "@abc" becomes "abc".
                LoanPerson(
                    it.optString("handle").removePrefix("@").takeIf { s -> s != "null" } ?: "",
                    it.optString("name").takeIf { s -> s != "null" } ?: "",
                    it.optString("public_id").takeIf { s -> s != "null" } ?: "",
                )
            }
            .filter { it.handle.isNotEmpty() || it.publicId.isNotEmpty() }
    }

    /** Unsupported languages fall back to "en". */
    suspend fun prefs(lang: String) {
        // Any other code, for example "fr", is sent as "en".
        val l = if (lang in setOf("en", "ne", "hi")) lang else "en"
        // The reply is ignored; only a failing call would surface.
        post("/v1/loans/prefs", JSONObject().put("lang", l))
    }
}
