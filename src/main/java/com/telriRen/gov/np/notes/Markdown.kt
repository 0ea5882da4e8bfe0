package com.telriRen.gov.np.notes

/**
 * Markdown parsing, plain-text rendering and editor helpers for notes.
 */
object Markdown {

    /** One parsed logical line. The payloads only matter for their [type]:
     *  `checked` for [Type.Check], `number` for [Type.Number], `fileId` for [Type.Image]. */
    data class Line(
        val index: Int,
        val type: Type,
        val text: String,
        val checked: Boolean = false,
        val fileId: String? = null,
        val number: Int = 0
    )

    enum class Type { P, H1, H2, H3, Bullet, Number, Check, Quote, Image, Blank }

    /**
     * One to four digits only, so "12345. x" stays a paragraph and the group always parses as an
     * Int.
     */
    private val NUM = Regex("^(\\d{1,4})[.)]\\s+(.*)$")
    /**
     * Only `note-file:` targets with a 36-character hex-and-dash id count as images; anything else
     * falls through to the other block rules.
     */
    private val IMG = Regex("^!\\[([^\\]]*)]\\(note-file:([0-9a-fA-F-]{36})\\)\\s*$")
    private val CHECK = Regex("^[-*]\\s\\[([ xX])]\\s?(.*)$")
    private val LINK = Regex("\\[([^\\]]+)]\\(([^)\\s]+)\\)")
    private val BOLD = Regex("\\*\\*(.+?)\\*\\*")
    /**
     * The lookarounds keep `**` markers and underscores inside words, such as snake_case, from
     * being read as italics.
     */
    private val ITAL = Regex("(?<![*\\w])[*_](?![*\\s])(.+?)(?<![*\\s])[*_](?![*\\w])")

    /** Parse one raw line into a [Line]. Block detection runs in a fixed priority
     *  order (image → checkbox → headings → bullet → quote → number → paragraph). */
    fun parseLine(index: Int, raw: String): Line {
        // Paragraphs keep their leading indentation (`s`); every other type is matched on the
        // fully trimmed `t`.
        val s = raw.trimEnd()
        val t = s.trimStart()
        if (t.isEmpty()) return Line(index, Type.Blank, "")
        IMG.find(t)?.let {
            // The id is lowercased so ids differing only in case compare equal.
            return Line(index, Type.Image, it.groupValues[1], fileId = it.groupValues[2].lowercase())
        }
        // Must run before the bullet rule, since "- [ ] x" also starts with "- ".
        CHECK.find(t)?.let {
            return Line(index, Type.Check, it.groupValues[2], checked = it.groupValues[1] != " ")
        }
        return when {
            t.startsWith("### ") -> Line(index, Type.H3, t.removePrefix("### "))
            t.startsWith("## ") -> Line(index, Type.H2, t.removePrefix("## "))
            t.startsWith("# ") -> Line(index, Type.H1, t.removePrefix("# "))
            t.startsWith("- ") || t.startsWith("* ") || t.startsWith("• ") ->
                Line(index, Type.Bullet, t.substring(2))
            t.startsWith("> ") -> Line(index, Type.Quote, t.removePrefix("> "))
            NUM.find(t) != null -> {
                val m = NUM.find(t)!!
                Line(index, Type.Number, m.groupValues[2], number = m.groupValues[1].toIntOrNull() ?: 1)
            }
            else -> Line(index, Type.P, s)
        }
    }

    /**
     * Splits on '\n' only, so each Line.index is the same index toggleCheck uses; an empty body
     * yields one Blank line.
     */
    fun parse(body: String): List<Line> = body.split('\n').mapIndexed { i, l -> parseLine(i, l) }

    fun stripPrefix(raw: String): String {
        val l = parseLine(0, raw)
        return if (l.type == Type.Image) "Image" else l.text
    }

    /**
     * Links are unwrapped first, then bold before italics.
     */
    fun stripInline(s: String): String =
        s
            .replace(LINK) { it.groupValues[1] }
            .replace(BOLD) { it.groupValues[1] }
            .replace(ITAL) { it.groupValues[1] }

    /** Plain, readable text without Markdown markup. */
    fun plain(body: String): String =
        parse(body).joinToString("\n") { l ->
            when (l.type) {
                Type.Blank -> ""
                // Blank alt text renders as "[image: photo]".
                Type.Image -> "[image: ${l.text.ifBlank { "photo" }}]"
                Type.Check -> (if (l.checked) "[x] " else "[ ] ") + stripInline(l.text)
                Type.Bullet -> "- " + stripInline(l.text)
                Type.Number -> "${l.number}. " + stripInline(l.text)
                else -> stripInline(l.text)
            }
        }.trim()

    /**
     * Only the dash form "- [ ]" is rewritten; other lines and out-of-range indices come back
     * unchanged.
     */
    fun toggleCheck(body: String, index: Int): String {
        val lines = body.split('\n').toMutableList()
        if (index in lines.indices) {
            val l = lines[index]
            lines[index] = when {
                "- [ ]" in l -> l.replaceFirst("- [ ]", "- [x]")
                "- [x]" in l -> l.replaceFirst("- [x]", "- [ ]")
                "- [X]" in l -> l.replaceFirst("- [X]", "- [ ]")
                else -> l
            }
            return lines.joinToString("\n")
        }
        return body
    }

    /** Set the block prefix of the line containing cursor, keeping the rest of the
     *  line. Applying the same prefix again removes it. An existing prefix is
     *  replaced (a line can only be one block type at a time). */
    fun setLinePrefix(text: String, cursor: Int, prefix: String): Pair<String, Int> {
        // If cursor sits just after '\n', that newline is found and the line starts at cursor.
        val lineStart =
            if (cursor == 0) 0 else text.lastIndexOf('\n', (cursor - 1).coerceAtLeast(0)) + 1
        val lineEnd = text.indexOf('\n', lineStart).let { if (it < 0) text.length else it }
        val line = text.substring(lineStart, lineEnd)
        val l = parseLine(0, line)

        val content =
            if (l.type == Type.P || l.type == Type.Blank) line.trimStart()
            else l.text // strip existing heading/list/quote prefix

        // The stripped marker plus indent: "## foo" gives "## ", so reapplying "## " yields "foo",
        // while "# " yields "# foo".
        val leadingWS = line.substring(0, (line.length - content.length).coerceAtLeast(0))
        // Toggle: applying the same prefix again removes it.
        val isToggled = prefix.trim().let { p -> leadingWS.trim() == p && prefix.isNotEmpty() }
        val newLine = if (isToggled) content else prefix + content

        val newText = text.substring(0, lineStart) + newLine + text.substring(lineEnd)
        // The cursor shifts by the length change, clamped to the new line: cursor 3 in "foo" with
        // "## " becomes 6.
        val newCursor = (cursor + (newLine.length - line.length)).coerceIn(lineStart, lineStart + newLine.length)
        return newText to newCursor
    }

    /** Wrap the selection in `mark` (e.g. `**`). Returns the new text plus the
     *  range of the wrapped selection between the markers. */
    fun wrap(text: String, selStart: Int, selEnd: Int, mark: String): Pair<String, IntRange> {
        // Selections may be reversed or out of bounds.
        val a = minOf(selStart, selEnd).coerceIn(0, text.length)
        val b = maxOf(selStart, selEnd).coerceIn(0, text.length)
        val mid = text.substring(a, b)
        val newText = text.substring(0, a) + mark + mid + mark + text.substring(b)
        // The range excludes the markers: "ab" wrapped in "**" gives "**ab**" and 2 until 4; an
        // empty selection puts the cursor between the markers.
        val cursor = a + mark.length until (a + mark.length + mid.length)
        return newText to cursor
    }

    /** Which 0-based logical line a cursor sits in. */
    fun lineAt(text: String, cursor: Int): Int =
        text.substring(0, cursor.coerceIn(0, text.length)).count { it == '\n' }

    /**
     * List auto-continue: when the user just pressed Enter at `cursor` and
     * the previous line was a list/quote, prefill the new line with the right
     * marker. Returns the patched text + cursor, or null if no continuation applies.
     *
     * Pressing Enter on an *empty* list line removes the marker instead.
     */
    fun continueList(old: String, new: String, cursor: Int): Pair<String, Int>? {
        // Treats the edit as Enter only when exactly one character was added and it is '\n' just
        // before cursor.
        if (new.length != old.length + 1 || cursor <= 0 || cursor > new.length) return null
        if (new[cursor - 1] != '\n') return null

        val prevLineStart = new.lastIndexOf('\n', cursor - 2).let { if (it < 0) 0 else it + 1 }
        val prev = new.substring(prevLineStart, cursor - 1)
        val l = parseLine(0, prev).let { p ->
            // A lone marker such as "- " reads as a paragraph once trimmed, so re-parse it with content.
            if (p.type != Type.P || prev.trimEnd() == prev) p
            else parseLine(0, prev.trimEnd() + " x").let { q -> if (q.text == "x") q.copy(text = "") else p }
        }

        fun patched(prefix: String): Pair<String, Int> {
            // If the previous line had no content, drop the marker
            // entirely so the user exits the list.
            if (l.text.isBlank()) {
                // Drops the empty item line and the new newline, leaving the cursor where that
                // item began.
                val out = new.substring(0, prevLineStart) + new.substring(cursor)
                return out to prevLineStart
            }
            val out = new.substring(0, cursor) + prefix + new.substring(cursor)
            return out to (cursor + prefix.length)
        }

        return when (l.type) {
            Type.Bullet -> {
                // Everything before the content, e.g. "  - ", so indentation carries over.
                val marker = prev.substring(0, prev.trimEnd().length - l.text.length) // keep indent
                patched(marker)
            }
            Type.Check -> {
                // The new item always starts unchecked.
                val markerEnd = prev.indexOf('[')
                val indent = prev.substring(0, markerEnd)
                patched(indent + "[ ] ")
            }
            // "9. x" continues as "10. "; the separator is always '.'.
            Type.Number -> patched("${l.number + 1}. ")
            Type.Quote -> patched("> ")
            else -> null
        }
    }

    /** All `[text](url)` link ranges inside [s], paired with their targets. */
    fun linksIn(s: String): List<Pair<IntRange, String>> =
        LINK.findAll(s).map { it.range to it.groupValues[2] }.toList()

    /**
     * Case-insensitive; the Devanagari phrases have no word-boundary checks.
     */
    private val ACTION_RX = Regex(
        "(?i)(\\bI\\s*(?:will|'ll|shall)\\b|\\bwe\\s*" +
        "(?:will|'ll|shall|need to|must|should)\\b|" +
        "\\bplease\\b|\\btodo\\b|\\bto-do\\b|\\baction\\s*item\\b|" +
        "\\bfollow[\\s-]?up\\b|\\bdeadline\\b|\\bby\\s+" +
        "(?:monday|tuesday|wednesday|thursday|friday|saturday|sunday|tomorrow|next week|eod)\\b|" +
        "गर्नुहोस्|गर्नेछु|गर्नेछौं|गर्नु पर्छ|गर्नुपर्छ|पठाउनुहोस्)"
    )

    /** Heuristic: does this single line of prose read like an action item?
     *  Only lines of 6 to 400 characters (after trimming) are considered. */
    fun looksLikeActionItem(s: String): Boolean {
        val t = s.trim()
        if (t.length < 6 || t.length > 400) return false
        return ACTION_RX.containsMatchIn(t)
    }
}
