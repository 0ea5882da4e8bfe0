/*
 * Turns Markdown-like text into a flat list of MarkdownBlock values in one forward pass over its
 * lines. parse picks a block kind from the trimmed line at index i, and that branch consumes every
 * line of the block before the loop checks again. Inline formatting stays in the text untouched.
 */
package com.telriRen.gov.np.ui.components

object MarkdownParser {
    fun parse(source: String): List<MarkdownBlock> {
        val lines = source.split('\n')
        val blocks = mutableListOf<MarkdownBlock>()
        var i = 0
        while (i < lines.size) {
            val trimmed = lines[i].trim()
            when {
                // A fence opens a code block whose lines keep their indentation; an unclosed fence
                // runs to the end of input.
                trimmed.startsWith("```") -> {
                    val code = mutableListOf<String>()
                    i++
                    while (i < lines.size && !lines[i].trim().startsWith("```")) {
                        code.add(lines[i]); i++
                    }
                    if (i < lines.size) i++
                    blocks.add(MarkdownBlock.Code(code.joinToString("\n")))
                }
                trimmed.isEmpty() -> i++
                headingMatch(trimmed) != null -> {
                    val (level, text) = headingMatch(trimmed)!!
                    blocks.add(MarkdownBlock.Heading(level, text))
                    i++
                }
                isBullet(trimmed) -> {
                    val items = mutableListOf<String>()
                    while (i < lines.size && isBullet(lines[i].trim())) {
                        items.add(stripBulletPrefix(lines[i].trim()))
                        i++
                    }
                    blocks.add(MarkdownBlock.Bullets(items))
                }
                isOrdered(trimmed) -> {
                    val items = mutableListOf<String>()
                    while (i < lines.size && isOrdered(lines[i].trim())) {
                        items.add(stripOrderedPrefix(lines[i].trim()))
                        i++
                    }
                    blocks.add(MarkdownBlock.Ordered(items))
                }
                else -> {
                    val para = mutableListOf<String>()
                    while (i < lines.size) {
                        val next = lines[i].trim()
                        // A paragraph stops at any line that would start another block, so a
                        // heading right after text is not merged into it.
                        if (next.isEmpty() || next.startsWith("```") ||
                            headingMatch(next) != null || isBullet(next) || isOrdered(next)) break
                        para.add(lines[i])
                        i++
                    }
                    if (para.isNotEmpty()) blocks.add(MarkdownBlock.Paragraph(para.joinToString(" ") { it.trim() }))
                }
            }
        }
        return blocks
    }

    /**
     * Longest prefix is checked first, and a space after the hashes is required, so "#Title" or
     * "#### x" stays paragraph text.
     */
    private fun headingMatch(s: String): Pair<Int, String>? = when {
        s.startsWith("### ") -> 3 to s.substring(4)
        s.startsWith("## ") -> 2 to s.substring(3)
        s.startsWith("# ") -> 1 to s.substring(2)
        else -> null
    }

    private fun isBullet(s: String) = s.startsWith("- ") || s.startsWith("* ")
    private fun stripBulletPrefix(s: String) =
        if (s.startsWith("- ") || s.startsWith("* ")) s.substring(2) else s

    /**
     * "12. Milk" passes: dot at 2, digits before it, a space after. ".5 x" fails at dot 0, "v1.2"
     * the digit check.
     */
    private fun isOrdered(s: String): Boolean {
        val dot = s.indexOf('.')
        if (dot <= 0) return false
        if (!s.substring(0, dot).all { it.isDigit() }) return false
        return dot + 1 < s.length && s[dot + 1] == ' '
    }

    /**
     * Drops the number, dot and following space, so "12. Milk" gives "Milk".
     */
    private fun stripOrderedPrefix(s: String): String {
        val dot = s.indexOf('.')
        if (dot < 0 || dot + 1 >= s.length) return s
        return s.substring(dot + 2)
    }
}
