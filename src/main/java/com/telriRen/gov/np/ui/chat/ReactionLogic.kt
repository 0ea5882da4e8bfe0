package com.telriRen.gov.np.ui.chat

import kotlin.math.abs
import kotlin.math.max

/**
 * Pure reaction logic with no Android dependencies, built on a single-choice
 * model (one emoji per user).
 *
 * Key = kind.key ?: raw emoji; wire value kept as the raw Unicode emoji.
 */
object ReactionLogic {

    // Maps between wire emoji and reaction keys; values unknown to ReactionKind pass through unchanged.
    fun key(wire: String): String = ReactionKind.of(wire)?.key ?: wire
    fun wireForKey(key: String): String = ReactionKind.ofKey(key)?.wire ?: key

    // ---------- Chat bubble ----------
    /** One reaction: [emoji] given by [by]. */
    data class Entry(val emoji: String, val by: String)
    /** An aggregated pill. [mine]: the viewer reacted in this group. [myWire]: the viewer's exact emoji. */
    data class Pill(
        val id: String,
        val kind: ReactionKind?,
        val wire: String,
        val count: Int,
        val mine: Boolean,
        val by: List<String>,
        val myWire: String?,
    )

    fun pills(list: List<Entry>, me: String): List<Pill> {
        val buckets = LinkedHashMap<String, MutableList<Entry>>()
        val kindOf = HashMap<String, ReactionKind?>()
        for (entry in list) {
            if (entry.emoji.isEmpty()) continue
            val kind = ReactionKind.of(entry.emoji)
            // Emoji of the same kind share one bucket. Unrecognised emoji get one bucket per exact
            // text.
            val id = kind?.key ?: ("raw:" + entry.emoji)
            kindOf[id] = kind
            // Each user counts once per bucket. A later entry by the same user is ignored, so
            // their first emoji is the one kept.
            buckets.getOrPut(id) { mutableListOf() }.let { party ->
                if (party.none { it.by == entry.by }) party.add(entry)
            }
        }
        return buckets.map { (id, party) ->
            val mine = party.find { it.by == me }
            Pill(
                id = id,
                kind = kindOf[id],
                wire = kindOf[id]?.wire ?: party.first().emoji,
                count = party.size,
                mine = mine != null,
                by = (listOfNotNull(mine?.by) + party.filter { it.by != me }.map { it.by }),
                myWire = mine?.emoji,
            )
        }
    }

    /** Do I hold [wire], or another emoji of the same kind, on this bubble? */
    fun holds(list: List<Entry>, me: String, wire: String): Boolean {
        val kind = ReactionKind.of(wire)
        return list.any {
            // This matches the exact emoji or any other emoji of the same kind.
            it.by == me && (it.emoji == wire || (kind != null && ReactionKind.of(it.emoji) == kind))
        }
    }

    data class Change(val remove: List<String>, val add: String?, val list: List<Entry>)

    /** Toggle my reaction with [wire]: tapping the reaction already held removes it. */
    fun pick(list: List<Entry>, me: String, wire: String): Change {
        val next = if (holds(list, me, wire)) null else wire
        return set(list, me, next)
    }

    /** Replace my reaction with [wire] (null = remove); strips all my current entries first. */
    fun set(list: List<Entry>, me: String, wire: String?): Change {
        val remove = list.filter { it.by == me }.map { it.emoji }
        val kept = list.filter { it.by != me } + listOfNotNull(wire?.let { Entry(it, me) })
        return Change(remove, wire, kept)
    }

    // ---------- Live merge of a single reaction update ----------
    fun apply(list: List<Entry>, from: String, emoji: String, remove: Boolean): List<Entry> {
        val e = Entry(emoji, from)
        // Removal drops every equal entry, and adding an entry that is already present leaves the
        // list unchanged.
        return if (remove) list.filterNot { it == e }
        else if (list.any { it == e }) list else list + e
    }

    // ---------- Post cards (dedupe by capability key) ----------
    data class PostState(val counts: Map<String, Int> = emptyMap(), val mine: String? = null)
    data class Summary(val total: Int, val top: List<String>, val text: String)

    fun postState(reactions: List<Pair<String, Int>>, myReactions: List<String>?): PostState {
        val counts = LinkedHashMap<String, Int>()
        for ((emoji, count) in reactions) {
            // Empty emoji and non-positive counts are skipped. Variants with the same key are
            // summed, so counts of 2 and 1 give key:3.
            if (emoji.isEmpty() || count <= 0) continue
            val k = key(emoji)
            counts[k] = (counts[k] ?: 0) + count
        }
        /**
         * Only the first entry is used, following the one-emoji-per-user model.
         */
        val mine = myReactions?.firstOrNull()?.let { key(it) }
        return PostState(counts, mine)
    }

    /**
     * Optimistic toggle on a Post. Keyed by capability so a legacy variant or a
     * mix of retired legacy ids never inflates the count; drops ALL current mine
     * legacy ids first, then toggles the tapped key.
     */
    fun applyPick(s: PostState, key: String, legacy: List<String> = emptyList()): PostState {
        val counts = LinkedHashMap(s.counts)
        val removeKeys = LinkedHashSet<String>()
        legacy.forEach { removeKeys.add(key(it)) }   // legacy mine ids -> their keys
        s.mine?.let { removeKeys.add(it) }
        // This is read before any decrement, so tapping the key already held only removes it and
        // adds nothing.
        val wasMine = s.mine == key
        // removeKeys is a set, so each key is decremented only once even when a legacy id and the
        // current pick map to the same key. For example, {like:3} with mine=like and a legacy id
        // keyed like gives {like:2}.
        removeKeys.forEach { k -> counts.drop(k) }
        if (wasMine) return PostState(counts, null)
        counts[key] = (counts[key] ?: 0) + 1
        return PostState(counts, key)
    }

    private fun MutableMap<String, Int>.drop(k: String) {
        val v = this[k] ?: return
        // A missing key is left alone, and a key that would fall to zero or below is removed
        // rather than stored.
        if (v - 1 <= 0) remove(k) else this[k] = v - 1
    }

    fun summarize(s: PostState, lang: String = "en"): Summary {
        // Higher counts come first and ties are ordered by key, so the top three are stable.
        val ranked = s.counts.filter { it.value > 0 }.entries.sortedWith(
            compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }
        )
        val total = ranked.sumOf { it.value }
        if (total == 0) return Summary(0, emptyList(), "")
        val top = ranked.take(3).map { it.key }
        // The viewer's own reaction is counted in total, and this value is only used when mine is
        // set.
        val others = total - 1
        val text = when (lang) {
            "ne" -> if (s.mine != null) when (others) {
                0 -> "तपाईं"
                1 -> "तपाईं र अरू १ जना"
                else -> "तपाईं र अरू ${formatNumber(others, "ne")} जना"
            } else formatNumber(total, "ne")
            "hi" -> if (s.mine != null) when (others) {
                0 -> "आप"
                1 -> "आप और 1 अन्य"
                else -> "आप और ${formatNumber(others, "hi")} अन्य"
            } else formatNumber(total, "hi")
            else -> if (s.mine != null) when (others) {
                0 -> "You"
                1 -> "You and 1 other"
                else -> "You and ${formatNumber(others, "en")} others"
            } else formatNumber(total, "en")
        }
        return Summary(total, top, text)
    }

    /**
     * Optimistic comment pick (keyed). Drops my current reaction and, unless it
     * was the tapped one, makes [kind] mine.
     */
    fun applyCommentPick(
        reactions: List<Pair<String, Int>>,
        mine: String?,
        kind: ReactionKind,
    ): Pair<List<Pair<String, Int>>, String?> {
        val counts = LinkedHashMap<String, Int>()
        for ((emoji, cnt) in reactions) {
            val k = key(emoji)
            counts[k] = (counts[k] ?: 0) + cnt
        }
        val mineKey = mine?.let { key(it) }
        // Clamped at zero in case mine has no count in the list.
        if (mineKey != null) counts[mineKey] = max(0, (counts[mineKey] ?: 0) - 1)
        val wasMine = mineKey == kind.key
        if (!wasMine) kind.key?.let { k -> counts[k] = (counts[k] ?: 0) + 1 }
        // Zero counts are dropped and keys are turned back into wire emoji.
        val ordered = counts.filter { it.value > 0 }.map { wireForKey(it.key) to it.value }
        return ordered to (if (wasMine) null else kind.wire)
    }

    // ---------- Number formatting: "en" groups by thousands, other languages use lakh grouping ----------
    fun formatNumber(n: Int, lang: String): String {
        val negative = n < 0
        var s = abs(n).toString()
        s = when (lang) {
            "en" -> s.reversed().chunked(3).joinToString(",").reversed()
            else -> if (s.length > 3) s.dropLast(3).reversed().chunked(2).joinToString(",").reversed() +
                "," + s.takeLast(3) else s
        }
        // The sign is added after grouping so chunking never splits it off.
        if (negative) s = "-" + s
        return localDigits(s, lang)
    }

    fun localDigits(n: Int, lang: String): String = localDigits(n.toString(), lang)
    fun localDigits(s: String, lang: String): String {
        // Only "ne" swaps to Devanagari digits, and every other language keeps ASCII digits.
        if (lang != "ne") return s
        val d = "०१२३४५६७८९"
        return s.map { c -> if (c in '0'..'9') d[c - '0'] else c }.joinToString("")
    }
}
