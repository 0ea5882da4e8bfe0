/** Stand-in endpoints of the Workspace part: documents, tasks and loans (lending), state in memory. */
package backend

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/** A workspace document; [shared] holds the user ids it is shared with (role "edit"). */
private class WsDocRec(
    val id: String, val owner: String, var title: String, var icon: String, var blocks: JsonElement,
    var addons: JsonElement, var version: Long, val createdMs: Long, var updatedMs: Long,
    val shared: MutableSet<String> = mutableSetOf(),
)

private class TaskRec(
    val id: String, var title: String, val description: String, var status: String, val priority: String,
    val assigner: String, val assignee: String, val dueAtMs: Long?, val createdMs: Long,
)

private class Instalment(val id: String, val seq: Int, val dueOn: String, val amount: Long)
private class Repayment(val id: String, val amount: Long, val paidOn: String, val note: String, var state: String, val by: String, val createdMs: Long)
private class Proposal(val id: String, val by: String, val createdMs: Long, val items: List<Instalment>)
private class LoanEv(val id: String, val kind: String, val by: String, val ts: Long, val detail: String)

/** One loan between [lender] and [borrower]; a party that is not a user has only [otherName]. */
private class LoanRec(
    val id: String, val creator: String, var lender: String?, var borrower: String?, val otherName: String,
    var amount: Long, val lentOn: String, var note: String, val interestBps: Int, var schedule: List<Instalment>,
    val createdMs: Long,
) {
    val repayments = mutableListOf<Repayment>()
    var proposal: Proposal? = null
    var state = "active"                  // active | repaid | written_off | bad_debt
    var status = "pending_ack"            // pending_ack | acknowledged | disputed
    var reason: String? = null
    var closedOn: String? = null
    var deleted = false
    val muted = mutableSetOf<String>()
    val events = mutableListOf<LoanEv>()
    var lastRemindMs = 0L
    var version = 1L
    var updatedMs = createdMs
    fun other(me: String) = if (lender == me) borrower else lender
    fun party(me: String) = me == lender || me == borrower
}

/** The Workspace part's memory, one per Backend. */
private class WorkspaceState {
    val docs = ConcurrentHashMap<String, WsDocRec>()
    val tasks = ConcurrentHashMap<String, TaskRec>()
    val loans = ConcurrentHashMap<String, LoanRec>()
    val loanKeys = ConcurrentHashMap<String, String>()     // idempotency key → loan id
    val repayKeys = ConcurrentHashMap<String, String>()    // idempotency key → repayment id
    val entries = ConcurrentHashMap<String, EntryRec>()
    val budgets = java.util.concurrent.CopyOnWriteArrayList<BudgetRec>()
}

/** A finance entry (expense or income) of [owner]. */
private class EntryRec(
    val id: String, val owner: String, var kind: String, var amount: Long, var category: String, var note: String,
    var occurredOn: String, val source: String, val docId: String?, val createdMs: Long, var updatedMs: Long,
)

/** A monthly limit; [month] null means it recurs every month. */
private class BudgetRec(val owner: String, val category: String, val month: String?, val limit: Long)

private val workspaceStates = java.util.Collections.synchronizedMap(java.util.WeakHashMap<Backend, WorkspaceState>())
private val Backend.ws: WorkspaceState get() = workspaceStates.getOrPut(this) { WorkspaceState() }

private fun newId(p: String) = p + UUID.randomUUID().toString().replace("-", "").take(12)
private fun err(code: Int, e: String, msg: String) = Backend.json(code, buildJsonObject { put("error", e); put("message", msg) })
private fun JsonObject.s(k: String): String? = this[k]?.let { if (it is JsonNull) null else it.jsonPrimitive.contentOrNull }
private fun JsonObject.l(k: String): Long? = this[k]?.let { if (it is JsonNull) null else it.jsonPrimitive.longOrNull }

internal fun Backend.workspaceRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    return when {
        p == "/v1/workspace/docs" || p.startsWith("/v1/workspace/docs/") -> docRoutes(c, me)
        p == "/v1/tasks" || p.startsWith("/v1/tasks/") -> taskRoutes(c, me)
        p == "/v1/loans" || p.startsWith("/v1/loans/") -> loanRoutes(c, me)
        p.startsWith("/v1/finance/") -> financeRoutes(c, me)
        p == "/v1/bot/message" && c.method == "POST" ->
            Backend.json(200, botReply(me, c.str("text").orEmpty(), c.str("doc_id")))
        else -> null
    }
}

// ── Documents ────────────────────────────────────────────────────────────────

private fun docJson(d: WsDocRec, me: String) = buildJsonObject {
    put("id", d.id); put("owner", d.owner); put("title", d.title); put("icon", d.icon)
    put("blocks", d.blocks); put("addons_enabled", d.addons); put("version", d.version)
    put("created_ms", d.createdMs); put("updated_ms", d.updatedMs)
    put("role", if (d.owner == me) "owner" else "edit")
}

private fun Backend.docRoutes(c: Backend.Call, me: String): MockResponse? {
    val docs = ws.docs
    val id = c.path.removePrefix("/v1/workspace/docs").trim('/')
    if (id.isEmpty()) return when (c.method) {
        "GET" -> Backend.json(200, buildJsonObject {
            val mine = docs.values.filter { it.owner == me }.sortedByDescending { it.updatedMs }
            val shared = docs.values.filter { me in it.shared }.sortedByDescending { it.updatedMs }
            put("docs", JsonArray(mine.map { docJson(it, me) }))
            put("shared", JsonArray(shared.map { docJson(it, me) }))
        })
        "POST" -> {
            val now = System.currentTimeMillis()
            val d = WsDocRec(newId("d_"), me, c.str("title") ?: "Untitled", c.str("icon") ?: "doc",
                c.body["blocks"] ?: JsonArray(emptyList()), c.body["addons_enabled"] ?: JsonArray(emptyList()), 1, now, now)
            docs[d.id] = d
            Backend.json(200, docJson(d, me))
        }
        else -> null
    }
    val d = docs[id]?.takeIf { it.owner == me || me in it.shared } ?: return err(404, "not_found", "Not found. It may have been deleted.")
    return when (c.method) {
        "GET" -> Backend.json(200, docJson(d, me))
        "PUT" -> synchronized(d) {
            // A write against an older version gets 412 with the server's copy.
            val v = c.body.l("version")
            if (v != null && v != d.version) return Backend.json(412, buildJsonObject { put("error", "version_conflict"); put("doc", docJson(d, me)) })
            c.str("title")?.let { d.title = it }
            c.body["blocks"]?.let { d.blocks = it }
            c.body["addons_enabled"]?.let { d.addons = it }
            d.version++; d.updatedMs = System.currentTimeMillis()
            Backend.json(200, docJson(d, me))
        }
        "DELETE" -> {
            if (d.owner != me) return err(403, "forbidden", "Only the owner can delete this document.")
            docs.remove(d.id)
            Backend.json(200, buildJsonObject { put("ok", true) })
        }
        else -> null
    }
}

// ── Tasks ────────────────────────────────────────────────────────────────────

private fun taskJson(t: TaskRec) = buildJsonObject {
    put("id", t.id); put("title", t.title); put("description", t.description); put("status", t.status)
    put("priority", t.priority); put("assigner_id", t.assigner); put("assignee_id", t.assignee)
    t.dueAtMs?.let { put("due_at_ms", it) }; put("created_at_ms", t.createdMs)
}

private fun Backend.taskRoutes(c: Backend.Call, me: String): MockResponse? {
    val tasks = ws.tasks
    val rest = c.path.removePrefix("/v1/tasks").trim('/')
    if (rest.isEmpty()) return when (c.method) {
        "GET" -> {
            val who = c.query("user_id") ?: me
            // A bare array: Today reads only that form, the workspace reads it or {"tasks": […]}.
            Backend.json(200, JsonArray(tasks.values.filter { it.assignee == who || it.assigner == who }
                .sortedByDescending { it.createdMs }.map(::taskJson)))
        }
        "POST" -> {
            val title = c.str("title").orEmpty().trim()
            if (title.isEmpty()) return err(400, "title_required", "A task needs a title.")
            val t = TaskRec(newId("t_"), title, c.str("description").orEmpty(), "pending", c.str("priority") ?: "normal",
                me, c.str("assignee_id")?.takeIf { it.isNotBlank() } ?: me, c.body.l("due_at_ms"), System.currentTimeMillis())
            tasks[t.id] = t
            Backend.json(200, taskJson(t))
        }
        else -> null
    }
    val parts = rest.split('/')
    if (parts.size != 2 || parts[1] != "decide" || c.method != "POST") return null
    val t = tasks[parts[0]]?.takeIf { it.assignee == me || it.assigner == me } ?: return err(404, "not_found", "Not found.")
    // accept → in_progress (the board's Doing column), complete → completed, reject → rejected, cancel → cancelled.
    t.status = when (c.str("decision")) {
        "accept" -> "in_progress"; "complete" -> "completed"; "reject" -> "rejected"; "cancel" -> "cancelled"
        "start" -> "in_progress"
        else -> return err(400, "bad_decision", "Unknown decision.")
    }
    return Backend.json(200, taskJson(t))
}

// ── Loans ────────────────────────────────────────────────────────────────────

private fun Backend.displayName(id: String?) = id?.let { users[it]?.s("display_name") } ?: ""

private fun LoanRec.interest() = amount * interestBps / 10_000
private fun LoanRec.totalDue() = amount + interest()
private fun LoanRec.repaid() = repayments.filter { it.state == "confirmed" }.sumOf { it.amount }
private fun LoanRec.pending() = repayments.filter { it.state == "pending" }.sumOf { it.amount }
private fun LoanRec.outstanding() = maxOf(0, totalDue() - repaid())
private fun LoanRec.closed() = state != "active"

/** Instalments with what is paid on each, paying the oldest first. */
private fun LoanRec.paidPerItem(): List<Long> {
    var left = repaid()
    return schedule.map { val p = minOf(left, it.amount); left -= p; p }
}

private fun LoanRec.overdue(today: LocalDate): Boolean =
    !closed() && schedule.zip(paidPerItem()).any { (i, paid) -> paid < i.amount && LocalDate.parse(i.dueOn).isBefore(today) }

private fun LoanRec.statusFor(today: LocalDate) = when {
    state != "active" -> state
    status != "acknowledged" -> status
    overdue(today) -> "overdue"
    repaid() > 0 -> "partially_repaid"
    else -> "acknowledged"
}

private fun LoanRec.needs(me: String): List<String> = buildList {
    if (!closed() && status == "pending_ack" && me != creator) add("acknowledge")
    if (repayments.any { it.state == "pending" && it.by != me }) add("confirm_repayment")
    if (proposal?.let { it.by != me } == true) add("respond_schedule")
}

private fun Backend.loanJson(l: LoanRec, me: String, full: Boolean): JsonObject {
    val today = LocalDate.now()
    val lent = l.lender == me
    val other = l.other(me)
    val paid = l.paidPerItem()
    val next = l.schedule.zip(paid).firstOrNull { (i, p) -> p < i.amount }
    return buildJsonObject {
        put("id", l.id); put("direction", if (lent) "lent" else "borrowed"); put("role", if (lent) "lender" else "borrower")
        put("is_creator", l.creator == me)
        put("counterparty", buildJsonObject {
            put("linked", other != null)
            put("name", if (other != null) displayName(other).ifEmpty { other } else l.otherName)
            if (other != null) { put("handle", other); put("public_id", other) }
        })
        put("amount_paisa", l.amount); put("currency", "NPR"); put("lent_on", l.lentOn); put("note", l.note)
        put("interest_bps", l.interestBps); put("interest_paisa", l.interest()); put("total_due_paisa", l.totalDue())
        put("repaid_paisa", l.repaid()); put("pending_paisa", l.pending()); put("outstanding_paisa", l.outstanding())
        put("progress_pct", if (l.totalDue() > 0) (l.repaid() * 100 / l.totalDue()).toInt() else 0)
        put("state", l.state); put("status", l.statusFor(today)); put("overdue", l.overdue(today))
        put("overdue_paisa", l.schedule.zip(paid).filter { (i, p) -> p < i.amount && LocalDate.parse(i.dueOn).isBefore(today) }
            .sumOf { (i, p) -> i.amount - p })
        if (next != null && !l.closed()) put("next_due", buildJsonObject {
            put("item_id", next.first.id); put("due_on", next.first.dueOn); put("amount_paisa", next.first.amount - next.second)
            put("days", ChronoUnit.DAYS.between(today, LocalDate.parse(next.first.dueOn)))
        })
        put("schedule", JsonArray(l.schedule.zip(paid).map { (i, p) ->
            buildJsonObject {
                put("id", i.id); put("seq", i.seq); put("due_on", i.dueOn); put("amount_paisa", i.amount); put("paid_paisa", p)
                put("status", when {
                    p >= i.amount -> "paid"
                    LocalDate.parse(i.dueOn).isBefore(today) -> "overdue"
                    p > 0 -> "partial"
                    else -> "due"
                })
            }
        }))
        put("repayments", JsonArray(l.repayments.map { r ->
            buildJsonObject {
                put("id", r.id); put("amount_paisa", r.amount); put("paid_on", r.paidOn); put("note", r.note)
                put("state", r.state); put("recorded_by", if (r.by == me) "you" else "them"); put("created_ms", r.createdMs)
            }
        }))
        l.proposal?.let { pr ->
            put("proposal", buildJsonObject {
                put("id", pr.id); put("by", if (pr.by == me) "you" else "them"); put("created_ms", pr.createdMs)
                put("items", JsonArray(pr.items.map { buildJsonObject { put("due_on", it.dueOn); put("amount_paisa", it.amount) } }))
            })
        }
        l.reason?.let { put("reason", it) }
        put("loss_paisa", if (l.state == "written_off" || l.state == "bad_debt") l.outstanding() else 0L)
        l.closedOn?.let { put("closed_on", it) }
        put("muted", me in l.muted); put("frozen", l.status == "disputed")
        put("needs_action", buildJsonArray { l.needs(me).forEach { add(it) } })
        val active = !l.closed()
        put("can", buildJsonObject {
            put("acknowledge", active && l.status == "pending_ack" && me != l.creator)
            put("dispute", active && l.status == "pending_ack" && me != l.creator)
            put("record_repayment", active && l.status != "disputed")
            put("confirm_repayment", l.repayments.any { it.state == "pending" && it.by != me })
            put("propose_schedule", active && l.status == "acknowledged" && l.proposal == null)
            put("write_off", active && lent)
            put("reopen", l.closed() || (l.status == "disputed" && l.creator == me))
            put("remind", active && lent && other != null)
            put("delete", l.creator == me)
        })
        put("source", "manual"); put("version", l.version); put("created_ms", l.createdMs); put("updated_ms", l.updatedMs)
        if (full) {
            put("events", JsonArray(l.events.map { e ->
                buildJsonObject { put("id", e.id); put("kind", e.kind); put("by", if (e.by == me) "you" else "them"); put("ts", e.ts); put("detail", e.detail) }
            }))
            var bal = 0L
            val rows = mutableListOf<Pair<String, JsonObject>>()
            rows += l.lentOn to buildJsonObject {
                bal = l.totalDue()
                put("date", l.lentOn); put("kind", "loan"); put("amount_paisa", l.totalDue()); put("balance_paisa", bal)
                put("by", if (l.creator == me) "you" else "them"); put("state", "confirmed")
            }
            l.repayments.filter { it.state != "rejected" }.sortedBy { it.paidOn }.forEach { r ->
                if (r.state == "confirmed") bal -= r.amount
                rows += r.paidOn to buildJsonObject {
                    put("date", r.paidOn); put("kind", if (r.state == "pending") "pending_repayment" else "repayment")
                    put("amount_paisa", r.amount); put("balance_paisa", bal); put("by", if (r.by == me) "you" else "them"); put("state", r.state)
                }
            }
            put("ledger", JsonArray(rows.map { it.second }))
        }
    }
}

private fun LoanRec.event(kind: String, by: String, detail: String = "") {
    events += LoanEv(newId("e_"), kind, by, System.currentTimeMillis(), detail)
    version++; updatedMs = System.currentTimeMillis()
}

/** Tells the other party of [l], on their Realtime socket, what [me] did: the `loan-notice` frame the app posts as a notification. */
private fun Backend.loanNotice(l: LoanRec, me: String, kind: String, body: String) {
    val to = l.other(me) ?: return
    chats.deliver(to, buildJsonObject {
        put("type", "loan-notice"); put("loan_id", l.id); put("kind", kind); put("title", displayName(me).ifEmpty { me }); put("body", body)
    })
}

private fun LoanRec.rupees() = "Rs ${amount / 100}"

private fun scheduleFrom(el: JsonElement?, total: Long, fallbackDue: String): List<Instalment> {
    val arr = (el as? JsonArray)?.map { it.jsonObject } ?: emptyList()
    if (arr.isEmpty()) return listOf(Instalment(newId("i_"), 1, fallbackDue, total))
    // Items without an amount share what the others leave.
    val fixed = arr.sumOf { it.l("amount_paisa") ?: 0L }
    val open = arr.count { it.l("amount_paisa") == null }
    val share = if (open > 0) maxOf(0, total - fixed) / open else 0
    return arr.sortedBy { it.s("due_on") }.mapIndexed { i, o ->
        Instalment(newId("i_"), i + 1, o.s("due_on") ?: fallbackDue, o.l("amount_paisa") ?: share)
    }
}

private fun Backend.loanRoutes(c: Backend.Call, me: String): MockResponse? {
    val st = ws
    val rest = c.path.removePrefix("/v1/loans").trim('/')
    val today = LocalDate.now()
    if (rest.isEmpty() && c.method == "GET") {
        val mine = st.loans.values.filter { !it.deleted && it.party(me) }
        fun tabOf(l: LoanRec) = when (l.state) {
            "repaid" -> "settled"; "written_off", "bad_debt" -> "written_off"
            else -> if (l.lender == me) "lent" else "borrowed"
        }
        val tab = c.query("tab") ?: "lent"
        val active = mine.filter { !it.closed() }
        return Backend.json(200, buildJsonObject {
            put("loans", JsonArray(mine.filter { tabOf(it) == tab }.sortedByDescending { it.updatedMs }.map { loanJson(it, me, false) }))
            put("totals", buildJsonObject {
                put("receivable_paisa", active.filter { it.lender == me }.sumOf { it.outstanding() })
                put("payable_paisa", active.filter { it.borrower == me }.sumOf { it.outstanding() })
                put("overdue_receivable_paisa", active.filter { it.lender == me && it.overdue(today) }.sumOf { it.outstanding() })
                put("overdue_payable_paisa", active.filter { it.borrower == me && it.overdue(today) }.sumOf { it.outstanding() })
                put("bad_debt_paisa", mine.filter { it.state == "bad_debt" && it.lender == me }.sumOf { it.outstanding() })
                put("written_off_paisa", mine.filter { it.state == "written_off" && it.lender == me }.sumOf { it.outstanding() })
                put("pending_ack", mine.count { "acknowledge" in it.needs(me) })
                put("counts", buildJsonObject {
                    listOf("lent", "borrowed", "settled", "written_off").forEach { t -> put(t, mine.count { tabOf(it) == t }) }
                })
            })
            put("needs_action", mine.count { it.needs(me).isNotEmpty() })
        })
    }
    if (rest.isEmpty() && c.method == "POST") {
        c.str("idempotency_key")?.let { k -> st.loanKeys[k]?.let { id -> st.loans[id]?.let { return Backend.json(200, loanJson(it, me, true)) } } }
        val amount = c.body.l("amount_paisa") ?: 0
        if (amount <= 0) return err(400, "bad_amount", "Enter an amount.")
        val who = c.str("counterparty")?.removePrefix("@")?.takeIf { users.containsKey(it) && it != me }
        val name = c.str("name")?.trim().orEmpty()
        if (who == null && name.isEmpty()) return err(400, "counterparty_required", "Choose who the loan is with.")
        val lentOn = c.str("lent_on") ?: today.toString()
        val lent = c.str("direction") != "borrowed"
        val bps = (c.body.l("interest_bps") ?: 0).toInt()
        val l = LoanRec(newId("l_"), me, if (lent) me else who, if (lent) who else me, name, amount, lentOn,
            c.str("note").orEmpty(), bps, emptyList(), System.currentTimeMillis())
        l.schedule = scheduleFrom(c.body["schedule"], l.totalDue(), LocalDate.parse(lentOn).plusMonths(1).toString())
        // A loan with someone who is not a user has nobody to acknowledge it.
        if (who == null) l.status = "acknowledged"
        l.event("created", me)
        st.loans[l.id] = l
        c.str("idempotency_key")?.let { st.loanKeys[it] = l.id }
        loanNotice(l, me, "ack_request", if (lent) "says you borrowed ${l.rupees()}. Is this right?" else "says you lent them ${l.rupees()}. Is this right?")
        return Backend.json(200, loanJson(l, me, true))
    }
    if (rest == "people" && c.method == "GET") {
        val q = c.query("q").orEmpty().trim().removePrefix("@").lowercase()
        return Backend.json(200, buildJsonObject {
            put("people", JsonArray(users.values.filter { u ->
                val id = u.s("user_id").orEmpty()
                id != me && q.isNotEmpty() && (id.lowercase().contains(q) || u.s("display_name").orEmpty().lowercase().contains(q))
            }.take(20).map { u -> buildJsonObject { put("handle", u.s("user_id")); put("name", u.s("display_name")); put("public_id", u.s("user_id")) } }))
        })
    }
    if ((rest == "prefs" || rest == "undo") && c.method == "POST") {
        if (rest == "prefs") return Backend.json(200, buildJsonObject { put("ok", true) })
        // Undo of a loan event: only the creation by this user, which removes the loan.
        val ev = c.str("event_id")
        val l = st.loans.values.firstOrNull { l -> l.events.any { it.id == ev && it.by == me } }
            ?: return err(404, "not_found", "Nothing to undo.")
        if (l.events.first { it.id == ev }.kind == "created") l.deleted = true
        return Backend.json(200, buildJsonObject { put("ok", true) })
    }
    val parts = rest.split('/')
    val l = st.loans[parts[0]]?.takeIf { !it.deleted && it.party(me) } ?: return err(404, "not_found", "Not found. It may have been deleted.")
    if (parts.size == 1 && c.method == "GET") return Backend.json(200, loanJson(l, me, true))
    if (c.method != "POST") return null
    val ok = { Backend.json(200, loanJson(l, me, true)) }
    synchronized(l) {
        when (parts.drop(1).joinToString("/")) {
            "acknowledge" -> {
                if (l.status != "pending_ack" || me == l.creator) return err(409, "not_pending", "This loan isn't waiting for you.")
                c.body["schedule"]?.let { l.schedule = scheduleFrom(it, l.totalDue(), l.schedule.first().dueOn) }
                l.status = "acknowledged"; l.event("acknowledged", me)
                loanNotice(l, me, "acknowledged", "acknowledged the loan of ${l.rupees()}."); return ok()
            }
            "dispute" -> {
                if (l.status != "pending_ack" || me == l.creator) return err(409, "not_pending", "This loan isn't waiting for you.")
                l.status = "disputed"; l.reason = c.str("reason"); l.event("disputed", me, c.str("reason").orEmpty())
                loanNotice(l, me, "disputed", "disputed the loan of ${l.rupees()}: ${c.str("reason").orEmpty()}"); return ok()
            }
            "schedule" -> {
                val items = scheduleFrom(c.body["items"], l.outstanding(), today.plusMonths(1).toString())
                l.proposal = Proposal(newId("p_"), me, System.currentTimeMillis(), items)
                l.event("schedule_proposed", me); return ok()
            }
            "schedule/accept", "schedule/reject" -> {
                val pr = l.proposal?.takeIf { it.id == c.str("proposal_id") && it.by != me }
                    ?: return err(409, "no_proposal", "That proposal is no longer open.")
                if (parts.last() == "accept") {
                    // The proposal covers what is left; paid instalments stay.
                    val paid = l.schedule.zip(l.paidPerItem()).filter { (i, p) -> p >= i.amount }.map { it.first }
                    l.schedule = (paid + pr.items).mapIndexed { i, it -> Instalment(it.id, i + 1, it.dueOn, it.amount) }
                }
                l.proposal = null; l.event("schedule_" + parts.last() + "ed", me)
                return ok()
            }
            "repayments" -> {
                c.str("idempotency_key")?.let { k -> if (st.repayKeys.containsKey(k)) return ok() }
                val amt = c.body.l("amount_paisa") ?: 0
                if (amt <= 0) return err(400, "bad_amount", "Enter an amount.")
                if (amt > l.outstanding() - l.pending()) return err(400, "too_much", "That is more than what is left.")
                // A repayment needs the other side's confirmation when there is another user.
                val r = Repayment(newId("r_"), amt, c.str("paid_on") ?: today.toString(), c.str("note").orEmpty(),
                    if (l.other(me) == null) "confirmed" else "pending", me, System.currentTimeMillis())
                l.repayments += r
                c.str("idempotency_key")?.let { st.repayKeys[it] = r.id }
                l.event("repayment", me)
                if (l.outstanding() == 0L) { l.state = "repaid"; l.closedOn = today.toString(); l.event("repaid", me) }
                return ok()
            }
            "remind" -> {
                val now = System.currentTimeMillis()
                if (now - l.lastRemindMs < 86_400_000L) return err(429, "rate_limited", "You can remind once a day.")
                l.lastRemindMs = now; l.event("reminded", me)
                when {
                    l.other(me) in l.muted -> {}          // the other party muted this loan's reminders
                    l.status == "pending_ack" -> loanNotice(l, me, "ack_nudge", "asks you to confirm the loan of ${l.rupees()}.")
                    else -> loanNotice(l, me, "reminder", "reminds you: Rs ${l.outstanding() / 100} is left to repay.")
                }
                return Backend.json(200, buildJsonObject { put("next_allowed_ms", now + 86_400_000L) })
            }
            "mute" -> {
                if (c.body["muted"]?.jsonPrimitive?.booleanOrNull == true) l.muted += me else l.muted -= me
                l.event(if (me in l.muted) "muted" else "unmuted", me); return ok()
            }
            "write-off", "bad-debt" -> {
                if (l.lender != me || l.closed()) return err(409, "not_allowed", "Only the lender can close an open loan.")
                l.state = if (parts[1] == "write-off") "written_off" else "bad_debt"
                l.reason = c.str("reason"); l.closedOn = today.toString(); l.event(l.state, me, c.str("reason").orEmpty()); return ok()
            }
            "reopen" -> {
                c.body.l("amount_paisa")?.let { a -> if (a > 0 && l.creator == me) { l.amount = a; l.schedule = scheduleFrom(null, l.totalDue(), l.schedule.first().dueOn) } }
                c.str("note")?.let { l.note = it }
                if (l.status == "disputed") l.status = "pending_ack"
                if (l.outstanding() > 0) { l.state = "active"; l.closedOn = null; l.reason = null }
                l.event("reopened", me); return ok()
            }
            "delete" -> {
                if (l.creator != me) return err(403, "forbidden", "Only who recorded the loan can delete it.")
                l.deleted = true; return Backend.json(200, buildJsonObject { put("ok", true) })
            }
        }
        if (parts.size == 4 && parts[1] == "repayments" && (parts[3] == "confirm" || parts[3] == "reject")) {
            val r = l.repayments.firstOrNull { it.id == parts[2] && it.state == "pending" && it.by != me }
                ?: return err(409, "not_pending", "That repayment isn't waiting for you.")
            r.state = if (parts[3] == "confirm") "confirmed" else "rejected"
            l.event("repayment_" + r.state, me)
            if (l.outstanding() == 0L) { l.state = "repaid"; l.closedOn = today.toString(); l.event("repaid", me) }
            return ok()
        }
    }
    return null
}

// ── Finance ──────────────────────────────────────────────────────────────────

private fun entryJson(e: EntryRec) = buildJsonObject {
    put("id", e.id); put("kind", e.kind); put("amount_paisa", e.amount); put("currency", "NPR")
    put("category", e.category); put("note", e.note); put("occurred_on", e.occurredOn); put("source", e.source)
    e.docId?.let { put("doc_id", it) }; put("created_ms", e.createdMs); put("updated_ms", e.updatedMs)
}

private fun Backend.addEntry(me: String, kind: String, amount: Long, category: String, note: String, on: String, source: String, docId: String?): EntryRec {
    val now = System.currentTimeMillis()
    val e = EntryRec(newId("e_"), me, kind, amount, category, note, on, source, docId, now, now)
    ws.entries[e.id] = e
    return e
}

/** Stores an entry that SMS spends sent in bulk as one of [me]'s finance entries; its id. */
internal fun Backend.addSmsEntry(me: String, e: JsonObject): String = addEntry(me, e.s("kind")!!, e.l("amount_paisa")!!,
    e.s("category") ?: "other", e.s("note").orEmpty(), e.s("occurred_on") ?: LocalDate.now().toString(), e.s("source") ?: "sms", null).id

private fun Backend.financeRoutes(c: Backend.Call, me: String): MockResponse? {
    val st = ws
    val rest = c.path.removePrefix("/v1/finance/").trim('/')
    val mine = { st.entries.values.filter { it.owner == me } }
    if (rest == "entries" && c.method == "GET") {
        val from = c.query("from"); val to = c.query("to")
        val rows = mine().filter { e ->
            (c.query("kind") == null || e.kind == c.query("kind")) &&
                (from == null || e.occurredOn >= from) && (to == null || e.occurredOn <= to) &&
                (c.query("category") == null || e.category == c.query("category")) &&
                (c.query("doc_id") == null || e.docId == c.query("doc_id"))
        }.sortedWith(compareByDescending<EntryRec> { it.occurredOn }.thenByDescending { it.createdMs })
        val start = c.query("cursor")?.toIntOrNull() ?: 0
        val limit = c.query("limit")?.toIntOrNull() ?: 200
        val page = rows.drop(start).take(limit)
        return Backend.json(200, buildJsonObject {
            put("entries", JsonArray(page.map(::entryJson)))
            if (start + limit < rows.size) put("next_cursor", (start + limit).toString()) else put("next_cursor", JsonNull)
        })
    }
    if (rest == "entries" && c.method == "POST") {
        val amount = c.body.l("amount_paisa") ?: 0
        if (amount <= 0) return err(400, "bad_amount", "Enter an amount.")
        val e = addEntry(me, c.str("kind") ?: "expense", amount, c.str("category") ?: "other", c.str("note").orEmpty(),
            c.str("occurred_on") ?: LocalDate.now().toString(), c.str("source") ?: "manual", c.str("doc_id"))
        return Backend.json(200, entryJson(e))
    }
    if (rest.startsWith("entries/")) {
        val e = st.entries[rest.removePrefix("entries/")]?.takeIf { it.owner == me } ?: return err(404, "not_found", "Not found.")
        return when (c.method) {
            "PUT" -> {
                c.body.l("amount_paisa")?.let { if (it <= 0) return err(400, "bad_amount", "Enter an amount."); e.amount = it }
                c.str("category")?.let { e.category = it }
                c.str("occurred_on")?.let { e.occurredOn = it }
                c.str("note")?.let { e.note = it }
                e.updatedMs = System.currentTimeMillis()
                Backend.json(200, entryJson(e))
            }
            "DELETE" -> { st.entries.remove(e.id); Backend.json(200, buildJsonObject { put("ok", true) }) }
            else -> null
        }
    }
    if (rest == "summary" && c.method == "GET") {
        val month = c.query("month") ?: LocalDate.now().toString().take(7)
        val rows = mine().filter { it.occurredOn.startsWith(month) }
        fun sum(kind: String) = rows.filter { it.kind == kind }.sumOf { it.amount }
        fun cats(kind: String) = JsonArray(rows.filter { it.kind == kind }.groupBy { it.category }
            .map { (k, v) -> k to v }.sortedByDescending { it.second.sumOf { e -> e.amount } }.map { (k, v) ->
                buildJsonObject { put("category", k); put("amount_paisa", v.sumOf { it.amount }); put("count", v.size) }
            })
        val days = java.time.YearMonth.parse(month).lengthOfMonth()
        // The one-off limit of this month wins over the recurring one of the same category.
        val limits = st.budgets.filter { it.owner == me && (it.month == month || it.month == null) }
            .groupBy { it.category }.mapValues { (_, v) -> v.firstOrNull { it.month == month } ?: v.first() }
        return Backend.json(200, buildJsonObject {
            put("month", month); put("currency", "NPR")
            put("totals", buildJsonObject {
                put("income_paisa", sum("income")); put("expense_paisa", sum("expense"))
                put("savings_paisa", sum("income") - sum("expense")); put("count", rows.size)
            })
            put("by_category", buildJsonObject { put("expense", cats("expense")); put("income", cats("income")) })
            put("daily", JsonArray((1..days).map { d ->
                val date = "$month-" + d.toString().padStart(2, '0')
                val day = rows.filter { it.occurredOn == date }
                buildJsonObject {
                    put("date", date)
                    put("income_paisa", day.filter { it.kind == "income" }.sumOf { it.amount })
                    put("expense_paisa", day.filter { it.kind == "expense" }.sumOf { it.amount })
                }
            }))
            put("budgets", JsonArray(limits.values.map { b ->
                val spent = rows.filter { it.kind == "expense" && (b.category == "*" || it.category == b.category) }.sumOf { it.amount }
                buildJsonObject {
                    put("category", b.category); put("limit_paisa", b.limit); put("spent_paisa", spent)
                    put("used_pct", if (b.limit > 0) spent * 100 / b.limit else 0); put("over", spent > b.limit)
                    put("recurring", b.month == null)
                }
            }))
            // The Summary block's lending figures: what the user's open loans leave to receive and to pay.
            val open = st.loans.values.filter { !it.deleted && it.party(me) && !it.closed() }
            put("lending", buildJsonObject {
                put("receivable_paisa", open.filter { it.lender == me }.sumOf { it.outstanding() })
                put("payable_paisa", open.filter { it.borrower == me }.sumOf { it.outstanding() })
            })
        })
    }
    if (rest == "budgets" && c.method == "PUT") {
        (c.body["budgets"] as? JsonArray)?.forEach { el ->
            val o = el.jsonObject
            val cat = o.s("category") ?: return@forEach
            val month = o.s("month")
            st.budgets.removeIf { it.owner == me && it.category == cat && it.month == month }
            val limit = o.l("limit_paisa") ?: 0
            if (limit > 0) st.budgets += BudgetRec(me, cat, month, limit)
        }
        return Backend.json(200, buildJsonObject { put("ok", true) })
    }
    if (rest.startsWith("budgets/") && c.method == "DELETE") {
        val cat = java.net.URLDecoder.decode(rest.removePrefix("budgets/"), "UTF-8")
        st.budgets.removeIf { it.owner == me && it.category == cat }
        return Backend.json(200, buildJsonObject { put("ok", true) })
    }
    return null
}

// ── DigiBot ──────────────────────────────────────────────────────────────────

private const val DIGIBOT = "bot.digibot"

/** Reads what [text] asks for and does it: records spending or income, a loan, a task or a reminder, or sums up the month. */
private fun Backend.botReply(me: String, text: String, docId: String?): JsonObject {
    val ne = text.any { it in '\u0900'..'\u097F' }
    fun say(en: String, np: String) = if (ne) np else en
    // Devanagari digits read as ASCII ones.
    val ascii = text.map { if (it in '०'..'९') '0' + (it - '०') else it }.joinToString("")
    val lower = ascii.lowercase()
    val amount = Regex("""(\d[\d,]*(?:\.\d{1,2})?)""").find(ascii)?.value?.replace(",", "")?.toBigDecimalOrNull()
        ?.movePointRight(2)?.toLong()
    fun has(vararg w: String) = w.any { lower.contains(it) }
    val today = LocalDate.now()
    val actions = mutableListOf<JsonObject>()
    val intent: String
    val reply: String
    when {
        has("remind", "सम्झाउ") -> {
            val due = if (has("tomorrow", "भोलि")) today.plusDays(1) else today
            val dueMs = due.atTime(9, 0).atZone(java.time.ZoneId.of("Asia/Kathmandu")).toInstant().toEpochMilli()
            val what = Regex("(?i)remind me (to )?").replace(text, "").replace(Regex("(?i)\\s*tomorrow"), "").trim()
            val r = buildJsonObject { put("id", newId("r_")); put("title", what); put("due_ms", dueMs); put("notify_text", what) }
            addReminder(me, r)   // a Notes reminder, which the app's reminder sync pulls and arms
            actions += buildJsonObject { put("type", "reminder_created"); put("data", r) }
            intent = "reminder"; reply = say("I'll remind you: $what", "सम्झाउनेछु: $what")
        }
        has("task", "काम थप") -> {
            val title = Regex("(?i)^(add )?(a )?task:?\\s*").replace(text.trim(), "").ifBlank { text.trim() }
            // Asked inside a document, the task carries its mark, which the document's Tasks block filters on.
            val t = TaskRec(newId("t_"), title, docId?.let { "#doc:$it" }.orEmpty(), "pending", "normal", me, me, null, System.currentTimeMillis())
            ws.tasks[t.id] = t
            actions += buildJsonObject { put("type", "task_created"); put("data", taskJson(t)) }
            intent = "task"; reply = say("Added the task \"$title\".", "काम थपियो: $title")
        }
        amount != null && has("lent", "सापटी दि") -> {
            val name = Regex("(?i)to @?([\\p{L}]+)").find(text)?.groupValues?.get(1) ?: say("someone", "कोही")
            val who = users.keys.firstOrNull { it.equals(name, ignoreCase = true) && it != me }
            val l = LoanRec(newId("l_"), me, me, who, if (who == null) name else "", amount, today.toString(), "", 0,
                emptyList(), System.currentTimeMillis())
            l.schedule = scheduleFrom(null, l.totalDue(), today.plusMonths(1).toString())
            if (who == null) l.status = "acknowledged"
            l.event("created", me)
            ws.loans[l.id] = l
            loanNotice(l, me, "ack_request", "says you borrowed ${l.rupees()}. Is this right?")
            actions += buildJsonObject {
                put("type", "loan_created"); put("data", loanJson(l, me, true))
                put("undo", buildJsonObject { put("event_id", l.events.first().id) })
            }
            intent = "loan"; reply = say("Recorded: you lent Rs ${amount / 100} to $name.", "लेखियो: $name लाई रु ${amount / 100} सापटी।")
        }
        amount != null -> {
            val income = has("salary", "got", "received", "earned", "income", "तलब", "आम्दानी", "आयो")
            val cat = when {
                has("lunch", "dinner", "food", "tea", "खाना", "खाजा") -> "food"
                has("taxi", "bus", "fuel", "petrol", "यातायात") -> "transport"
                has("rent", "भाडा") -> "rent"
                has("salary", "तलब") -> "salary"
                else -> "other"
            }
            val kind = if (income) "income" else "expense"
            val e = addEntry(me, kind, amount, cat, text.trim().take(80), today.toString(), "bot", docId)
            actions += buildJsonObject { put("type", if (income) "income_created" else "expense_created"); put("data", entryJson(e)) }
            intent = kind
            reply = if (income) say("Recorded income of Rs ${amount / 100}.", "रु ${amount / 100} आम्दानी लेखियो।")
                else say("Recorded Rs ${amount / 100} spent on $cat.", "रु ${amount / 100} खर्च लेखियो।")
        }
        has("how much", "spend", "spent", "कति") -> {
            val month = today.toString().take(7)
            val rows = ws.entries.values.filter { it.owner == me && it.kind == "expense" && it.occurredOn.startsWith(month) }
            val total = rows.sumOf { it.amount }
            actions += buildJsonObject {
                put("type", "summary")
                put("data", buildJsonObject {
                    put("kind", "expense"); put("from", "$month-01"); put("to", today.toString())
                    put("total_paisa", total); put("count", rows.size); put("entries", JsonArray(rows.map(::entryJson)))
                })
            }
            intent = "summary"; reply = say("You spent Rs ${total / 100} this month.", "यो महिना रु ${total / 100} खर्च भयो।")
        }
        else -> {
            intent = "unknown"
            reply = say("I can record spending, income, loans, tasks and reminders. Try \"spent 450 on lunch\".",
                "म खर्च, आम्दानी, सापटी, काम र सम्झना लेख्न सक्छु। \"खाजामा ४५० खर्च\" भनेर हेर्नुहोस्।")
        }
    }
    return buildJsonObject {
        put("reply_text", reply); put("lang", if (ne) "ne" else "en"); put("intent", intent)
        put("actions", JsonArray(actions))
        put("suggestions", JsonArray(listOf(say("How much did I spend this month?", "यो महिना कति खर्च भयो?")).map { JsonPrimitive(it) }))
    }
}

/** DigiBot's side of the chat socket: answers [text] from [me] with a message that carries the actions it took. */
internal fun Backend.digiBotAnswer(me: String, text: String) {
    val r = botReply(me, text, null)
    val body = r["reply_text"]!!.jsonPrimitive.content
    val now = System.currentTimeMillis()
    val m = ChatState.Msg(UUID.randomUUID().toString(), DIGIBOT, me, body, now, false, emptyList())
    chats.messages += m
    chats.deliver(me, buildJsonObject {
        put("type", "msg"); put("id", m.id); put("from", DIGIBOT); put("to", me); put("body", body); put("ts", now)
        put("bot", r)
    })
}
