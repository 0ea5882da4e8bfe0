package com.telriRen.gov.np.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telriRen.gov.np.core.AppLanguage

/** Per-document workspace context: formatting and the shared query caches. */
class WsCtx(
    val me: String,
    val docId: String,
    val nepali: Boolean,
    val canEdit: Boolean,
    val store: WsStore,
) {
    fun money(amount: Long, whole: Boolean = false, signed: Boolean = false, compact: Boolean = false) =
        if (compact) Money.formatCompact(amount, nepali) else Money.formatNpr(amount, nepali, whole = whole, signed = signed)

    fun num(n: Any): String = if (nepali) Money.toNepaliDigits(n.toString()) else n.toString()

    fun catLabel(key: String): String = when (key) {
        "*" -> if (nepali || AppLanguage.isNepali) "जम्मा" else "Overall"
        else -> Categories.of(key).let { if (nepali || AppLanguage.isNepali) it.ne else it.en }
    }

    /** Does an entries-query [key] (`entries|kind|month|cat|doc`) include [e]? */
    private fun entryMatches(key: String, e: Entry): Boolean {
        // Fields are positional: [0] "entries", [1] kind, [2] month, [3] category, [4] document.
        // An empty category or document matches any entry.
        val p = key.split('|')
        // A malformed key never matches, so its cache is left alone.
        if (p.size < 5) return false
        return p[1] == e.kind &&
            p[2] == Stats.monthOf(e.occurredOn) &&
            (p[3].isEmpty() || p[3] == e.category) &&
            (p[4].isEmpty() || p[4] == e.docId)
    }

    /** Optimistically add an entry into every cached view it belongs to + the summary. */
    private fun applyAdded(e: Entry) {
        // Only views whose filters include the entry are touched. An id already present leaves the
        // list unchanged, so repeated reports don't duplicate rows.
        store.mutate<List<Entry>>({ it.startsWith("entries|") && entryMatches(it, e) }) { list, _ ->
            if (list.any { it.id == e.id }) list
            else (listOf(e) + list).sortedWith(
                compareByDescending<Entry> { it.occurredOn }.thenByDescending { it.createdMs },
            )
        }
        val month = Stats.monthOf(e.occurredOn)
        store.mutate<FinanceSummary>({ it == WsKeys.summary(month) }) { s, _ -> Stats.applyEntryToSummary(s, e, +1) }
    }

    /** Optimistically remove an entry from views + adjust summary downward. */
    private fun applyRemoved(e: Entry) {
        // Every entries view is scanned, since removing an absent id changes nothing and the same
        // list is returned.
        store.mutate<List<Entry>>({ it.startsWith("entries|") }) { list, _ ->
            if (list.none { it.id == e.id }) list else list.filterNot { it.id == e.id }
        }
        val month = Stats.monthOf(e.occurredOn)
        store.mutate<FinanceSummary>({ it == WsKeys.summary(month) }) { s, _ -> Stats.applyEntryToSummary(s, e, -1) }
    }

    /** Invalidate the cached finance entries and summaries. */
    fun refreshFinance() {
        store.invalidate { it.startsWith("entries|") || it.startsWith("summary|") }
    }

    /**
     * Report a finance entry that was just created: update affected caches
     * instantly, then (by default) invalidate the finance caches.
     */
    fun entryAdded(e: Entry, refresh: Boolean = true) {
        applyAdded(e)
        // The optimistic change shows at once, and invalidation then reloads the server's values.
        if (refresh) refreshFinance()
    }

    /** Report a finance entry that was just deleted (instant + optional refresh). */
    fun entryRemoved(e: Entry, refresh: Boolean = true) {
        applyRemoved(e)
        if (refresh) refreshFinance()
    }

    /** Report an entry edit: remove the old row's impact, add the new one, refresh. */
    fun entryReplaced(before: Entry, after: Entry) {
        // Remove first: applyAdded skips lists already holding the id, so when both rows share an
        // id, adding first would leave the old row in place. The summary gets -1 for the old row
        // and +1 for the new, which also covers a move to another month.
        applyRemoved(before)
        applyAdded(after)
        refreshFinance()
    }

    // ── Tasks cache mutations ─────────────────────────────────────────────

    /** Invalidate the cached task list. */
    fun tasksChanged() = store.invalidate { it == "tasks" }

    /** Optimistically replace one task in the cache. */
    fun patchTask(t: WsTask) =
        store.mutate<List<WsTask>>({ it == "tasks" }) { list, _ -> list.map { if (it.id == t.id) t else it } }

    /** Optimistically prepend a newly created task. */
    fun taskAdded(t: WsTask) =
        store.mutate<List<WsTask>>({ it == "tasks" }) { list, _ -> listOf(t) + list.filterNot { it.id == t.id } }

    @Composable
    fun entries(
        kind: String,
        month: String,
        category: String = "",
        docOnly: String = "",
    ): Pair<QStateOf<List<Entry>>, () -> Unit> {
        val (from, to) = Stats.monthRange(month)
        val key = WsKeys.entries(kind, month, category, docOnly)
        val fetch = remember(kind, from, to, category, docOnly) {
            // An empty category or document filter is sent as null, meaning unfiltered.
            suspend { WorkspaceApi.entries(kind, from, to,
                category.takeIf { it.isNotEmpty() }, docOnly.takeIf { it.isNotEmpty() }) }
        }
        return rememberQuery(store, key, fetch)
    }

    @Composable
    fun summary(month: String): Pair<QStateOf<com.telriRen.gov.np.workspace.FinanceSummary>, () -> Unit> {
        val key = WsKeys.summary(month)
        val fetch = remember(month) { suspend { WorkspaceApi.summary(month) } }
        return rememberQuery(store, key, fetch)
    }

    /** The current staff member's tasks. */
    @Composable
    fun tasks(): Pair<QStateOf<List<WsTask>>, () -> Unit> = rememberQuery(store, "tasks", { WorkspaceApi.tasks(me) })
}
