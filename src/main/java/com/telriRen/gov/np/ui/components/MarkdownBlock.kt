/*
 * Each block holds text with its Markdown markers removed; list blocks keep one string per item,
 * and Code joins raw lines with newlines.
 */
package com.telriRen.gov.np.ui.components

/** Block-level node produced by [MarkdownParser]. */
sealed class MarkdownBlock {
    data class Heading(val level: Int, val text: String) : MarkdownBlock()
    data class Paragraph(val text: String) : MarkdownBlock()
    data class Bullets(val items: List<String>) : MarkdownBlock()
    data class Ordered(val items: List<String>) : MarkdownBlock()
    data class Code(val code: String) : MarkdownBlock()
}
