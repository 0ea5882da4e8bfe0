/*
 * Converts mail content between sender HTML, plain text and the app's own compose markup, and
 * builds the HTML shown in a WebView. sanitize runs a fixed sequence of regex replacements, and
 * wrap puts a body inside a full document whose CSP limits images to data:, CID_HOST and,
 * optionally, https. The link-analysis helpers (anchors, mismatchedDomain, base) compare a link's
 * visible text with its real host. Replies and forwards go through messageBodyHtml, which sends
 * HTML through sanitize and plain text through textToHtml. The only shared state is compiled
 * regexes.
 */
package com.telriRen.gov.np.mail

import com.telriRen.gov.np.browser.SafeLinks
import com.telriRen.gov.np.core.Api
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * HTML handling for the mail reader.
 *
 *  1. [sanitize] runs a tag + attribute pass over the sender-controlled HTML
 *     before it reaches a WebView.
 *  2. [wrap] places a body in a document with a CSP {@code <meta>} that allows
 *     inline styles and gates `img-src` to data:, [CID_HOST] and, when the
 *     user opts in, https.
 *
 * [sanitize] is a pure string function (JVM-testable).
 */
object MailHtml {

    // Shared by most patterns: case-insensitive, dot matches newlines.
    private val regexFlags = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)

    // ── sanitize ──────────────────────────────────────────────────────────

    /**
     * Pass over sender-controlled HTML: drops active subtrees, listed tags,
     * handler and URL-carrying attributes, dangerous url schemes and CSS
     * expressions, then points the API's mail URLs at [CID_HOST].
     */
    fun sanitize(html: String, apiBase: String = Api.baseUrl()): String {
        var s = html
        // Whole elements go first, inner text included. DROP_TAGS then removes any open or close
        // tag left without a partner, so content such as script text is not left behind as visible
        // body text.
        for (t in DROP_WITH_CONTENT) s = s.replace(t, "")
        for (re in DROP_TAGS) s = s.replace(re, "")
        // The leading whitespace is part of the match, so ` onclick="x()"` disappears entirely.
        s = s.replace(ON_ATTR, "")
        s = s.replace(SRCSET_ATTR, "")
        // The match covers the attribute name, the equals sign, any opening quote and the scheme,
        // and all of it is removed; text after the scheme stays.
        s = s.replace(BAD_SCHEME, "")
        // `expression(`, `behavior:` and `-moz-binding` all become the literal `blocked(`.
        s = s.replace(CSS_EXPR, "blocked(")
        s = s.replace(CSS_IMPORT, "")
        // `<img src="cid:abc">` becomes `<img>`.
        s = s.replace(CID_SRC, "")
        // Point the API's own mail URLs at CID_HOST.
        if (apiBase.isNotBlank()) {
            val api = apiBase.trimEnd(*charArrayOf('/')) + "/v1/mail/"
            // Literal (non-regex) replacement.
            s = s.replace(api, "https://$CID_HOST/v1/mail/", ignoreCase = false)
        }
        s = s.replace(API_IMG_REL, "$1https://$CID_HOST/v1/mail/")
        return s
    }

    private val CID_SRC = Regex("""\s+src\s*=\s*["']?\s*cid:[^"'\s>]*["']?""", regexFlags)

    /** Pseudo-host that the API's mail URLs are rewritten to. */
    const val CID_HOST = "mail-cid.invalid"

    /** Rewrite only relative `/v1/mail/` (no host). Absolute URLs already rewritten. */
    private val API_IMG_REL = Regex(
        """(src\s*=\s*["']?)/v1/mail/""",
        regexFlags,
    )

    /**
     * The lazy `.*?` stops at the first matching close tag. An element with no close tag is left
     * for DROP_TAGS.
     */
    private val DROP_WITH_CONTENT = listOf(
        "script", "iframe", "object", "embed", "applet", "frameset", "frame",
        "noscript", "template", "audio", "video", "textarea", "select", "title",
    ).map { Regex("<$it\\b[^>]*>.*?</$it\\s*>", regexFlags) }

    /**
     * The `\b` after each name stops "frame" from matching "frameset", so each has its own entry.
     */
    private val DROP_TAGS = listOf(
        "script", "iframe", "object", "embed", "applet", "frame", "frameset",
        "meta", "link", "base", "form", "input", "button", "textarea", "select",
        "option", "param", "source", "track", "audio", "video", "portal",
        "noscript", "template",
    ).map { Regex("</?$it\\b[^>]*>", regexFlags) }

    /**
     * The value may be double-quoted, single-quoted, or unquoted up to whitespace or `>`.
     */
    private val ON_ATTR = Regex("""\s+on[a-z]+\s*=\s*("[^"]*"|'[^']*'|[^\s>]+)""", regexFlags)
    // srcset, ping and similar URL-carrying attributes.
    private val SRCSET_ATTR =
        Regex("""\s+(srcset|ping|formaction|action|background|poster|lowsrc|dynsrc)\s*=\s*("[^"]*"|'[^']*'|[^\s>]+)""", regexFlags)
    // javascript: / vbscript: / data:text inside href/src/xlink:href.
    private val BAD_SCHEME = Regex(
        """((?:href|src|xlink:href)\s*=\s*["']?)\s*(?:(?:javascript|vbscript|livescript|file|content|intent|blob)\s*:|data\s*:\s*text)""",
        regexFlags,
    )
    // CSS expression()/behavior:/-moz-binding in inline style="".
    private val CSS_EXPR = Regex("""expression\s*\(|-moz-binding|behavior\s*:""", regexFlags)
    /**
     * Removes up to and including the next semicolon, or to the end of the string if there is
     * none.
     */
    private val CSS_IMPORT = Regex("""@import[^;]*;?""", regexFlags)
    // ── remote / cid / link analysis ──────────

    private val remoteImg = Regex("""<img\b[^>]*\bsrc\s*=\s*["']?\s*(?:https?:)?//""", regexFlags)
    /**
     * Protocol-relative `//` URLs count as remote as well.
     */
    private val remoteCss = Regex("""url\(\s*["']?\s*(?:https?:)?//""", regexFlags)

    fun hasRemoteImages(html: String?): Boolean =
        html != null && (remoteImg.containsMatchIn(html) || remoteCss.containsMatchIn(html))

    /**
     * Detects both raw cid: references and URLs already rewritten to CID_HOST. A null input gives
     * false.
     */
    fun hasCid(html: String?): Boolean =
        html != null && (html.contains("cid:", true) || html.contains(CID_HOST, false))

    private val anchorRx = Regex("""<a\b([^>]*)>(.*?)</a\s*>""", regexFlags)
    private val hrefRx =
        Regex("""\bhref\s*=\s*("([^"]*)"|'([^']*)'|([^\s>]+))""", regexFlags)
    private val tagRx = Regex("<[^>]*>")
    private val urlRx =
        Regex("""\b(?:https?://|www\.)[^\s<]+""", RegexOption.IGNORE_CASE)

    /** Maps each link's href to its visible text (deceptive-link check). */
    fun anchors(html: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (a in anchorRx.findAll(html)) {
            // Takes whichever of the three quote forms matched, through the ifEmpty chain. An
            // anchor with no href is skipped.
            val href = hrefRx.find(a.groupValues[1])?.groupValues
                ?.let { it[2].ifEmpty { it[3] }.ifEmpty { it[4] } }?.let(::unescape)?.trim() ?: continue
            // Inner tags become spaces and whitespace runs collapse, so `a<b>b</b>` reads "a b".
            val text = unescape(tagRx.replace(a.groupValues[2], " ")).replace(Regex("\\s+"), " ").trim()
            // For a repeated href the first text wins. Links with no text, such as image-only
            // ones, are skipped.
            if (href.isNotEmpty() && text.isNotEmpty() && href !in out) out[href] = text
        }
        return out
    }

    /** Host shown in the visible link text but different from where it goes. */
    fun mismatchedDomain(visibleText: String?, href: String): String? {
        if (visibleText.isNullOrBlank()) return null
        // Takes the first host-like token of the text, with or without a scheme. Text with no such
        // token returns null.
        val shownHost =
            domainInText.find(visibleText.trim())?.groupValues
                ?.get(1)?.lowercase() ?: return null
        val real = SafeLinks.hostOf(href)?.lowercase() ?: return null
        return if (base(shownHost) != base(real)) shownHost else null
    }

    // Lenient: also matches bare hosts without a scheme.
    private val domainInText = Regex("""(?:https?://)?((?:[a-z0-9-]+\.)+[a-z]{2,})""", RegexOption.IGNORE_CASE)

    /** Last two labels, or three when a short label sits before a two-letter last label. */
    fun base(host: String): String {
        val h = host.trimEnd(*charArrayOf('.')).removePrefix("www.").split(*charArrayOf('.'))
        // For "mail.bank.co.uk", "co" is at most 3 chars and "uk" is 2, so three labels are kept:
        // "bank.co.uk". For "a.b.com" the result is "b.com".
        val two = h.size > 2 && h[h.size - 2].length <= 3 && h.last().length == 2
        return if (h.size <= 2) h.joinToString(".") else h.takeLast(if (two) 3 else 2).joinToString(".")
    }

    /**
     * `&` is replaced first so the entities added afterward are not escaped again.
     */
    fun escape(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    /**
     * `&amp;` is decoded last, so "&amp;lt;" yields "&lt;" rather than "<".
     */
    fun unescape(s: String): String =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
            .replace("&nbsp;", " ").replace("&amp;", "&")

    fun textToHtml(text: String): String {
        val esc = escape(text)
        // Links are added after escaping. A query `a=1&b=2` sits in the href as `&amp;`, which the
        // HTML parser reads back as `&`.
        val linked = urlRx.replace(esc) { m ->
            val raw = m.value
            val href = if (raw.startsWith("www.", true)) "https://$raw" else raw
            """<a href="$href">$raw</a>"""
        }
        // pre-wrap keeps the plain text's line breaks and runs of spaces.
        return """<div style="white-space:pre-wrap;word-wrap:break-word">$linked</div>"""
    }

    fun htmlToText(html: String): String {
        var s = html
        // `<br>` and closing block tags become newlines before all tags are stripped, so
        // paragraphs stay separated.
        s = Regex("<br\\s*/?>", RegexOption.IGNORE_CASE).replace(s, "\n")
        s = Regex("</(?:p|div|li|tr|h[1-6]|blockquote)\\s*>", RegexOption.IGNORE_CASE).replace(s, "\n")
        // Entities are decoded only after tag removal, so a decoded `<` is never taken for a tag.
        s = unescape(tagRx.replace(s, ""))
        return Regex("\n{3,}").replace(s, "\n\n").trim()
    }

    /** Full document around [body] with a restrictive CSP and light/dark colours. */
    fun wrap(body: String, allowRemote: Boolean, dark: Boolean): String {
        // Images from CID_HOST are always allowed, because sanitize rewrites the API's mail URLs
        // there. allowRemote adds "https:", which permits any https image.
        val imgSrc = StringBuilder("data: https://$CID_HOST")
        if (allowRemote) imgSrc.append(" https:")
        val csp = "default-src 'none'; img-src " + imgSrc.toString() +
            "; style-src 'unsafe-inline'; font-src data:; media-src 'none'; frame-src 'none'; form-action 'none'; base-uri 'none'"
        val background = if (dark) "#1C1C1A" else "#FFFFFF"
        val foreground = if (dark) "#ECECE6" else "#1C1C1A"
        val linkColor = if (dark) "#8AB4F8" else "#1A5FB4"
        return "<!DOCTYPE html><html><head>\n<meta http-equiv=\"Content-Security-Policy\" content=\"" + csp +
            "\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<meta name=\"color-scheme\" content=\"" +
            (if (dark) "dark" else "light") + "\">\n<style>\nhtml,body{margin:0;padding:0;background:" + background + ";color:" +
            foreground +
            ";}\nbody{font-family:-apple-system,Roboto,'Segoe UI',sans-serif;font-size:15px;line-height:1.5;padding:2px 2px 8px 2px;word-wrap:break-word;overflow-wrap:anywhere;}\na{color:" +
            linkColor +
            ";}\nimg{max-width:100%;height:auto;}\ntable{max-width:100%!important;}\ntd{word-break:break-word;}\npre{white-space:pre-wrap;}\nblockquote{margin:8px 0;padding-left:10px;border-left:3px solid " +
            (if (dark) "#3A3A35" else "#D0D0C8") + ";color:inherit;opacity:.85;}\n" +
            (if (dark) "body *{background-color:transparent!important;color:" + foreground + "!important;border-color:#3A3A35!important;} a,a *{color:" + linkColor + "!important;}" else "") +
            "\n</style></head><body>" + body + "</body></html>"
    }

    /**
     * The patterns are lazy, so "**a** **b**" yields two separate bold runs.
     */
    private val boldRx = Regex("""\*\*(.+?)\*\*""")
    private val underRx = Regex("""\+\+(.+?)\+\+""")
    private val italRx = Regex("""_(.+?)_""")

    fun inlineToHtml(line: String): String {
        // Escaping first means only the markers create tags; a typed `<` stays text. The order is
        // bold, underline, italic, then links.
        var s = escape(line)
        s = boldRx.replace(s, "<b>$1</b>")
        s = underRx.replace(s, "<u>$1</u>")
        s = italRx.replace(s, "<i>$1</i>")
        return urlRx.replace(s) { m ->
            val raw = m.value
            val href = if (raw.startsWith("www.", true)) "https://$raw" else raw
            """<a href="$href">$raw</a>"""
        }
    }

    /**
     * Both markers are two characters long, which is why callers use drop(2).
     */
    fun isBullet(line: String) = line.startsWith("- ") || line.startsWith("• ")

    fun composeToHtml(src: String): String {
        val sb = StringBuilder("<div>")
        // Tracks an open `<ul>` so that consecutive bullets share one list. For "- a\n- b\nc" the
        // output is `<div><ul><li>a</li><li>b</li></ul>c<br></div>`.
        var inList = false
        for (line in src.split('\n')) {
            if (isBullet(line)) {
                if (!inList) {
                    sb.append("<ul>")
                    inList = true
                }
                sb.append("<li>").append(inlineToHtml(line.drop(2))).append("</li>")
                continue
            }
            if (inList) {
                sb.append("</ul>")
                inList = false
            }
            // An empty line becomes a single `<br>`, giving a blank line.
            if (line.isEmpty()) {
                sb.append("<br>")
                continue
            }
            sb.append(inlineToHtml(line)).append("<br>")
        }
        // Closes a list that runs to the last line.
        if (inList) sb.append("</ul>")
        return sb.append("</div>").toString()
    }

    fun composeToText(src: String): String =
        src.split('\n').joinToString("\n") { l ->
            val s = if (isBullet(l)) l.drop(2) else l
            // Strips the markers in the same order inlineToHtml applies them, leaving the inner
            // text.
            italRx.replace(underRx.replace(boldRx.replace(s, "$1"), "$1"), "$1")
        }

    // ── reply / forward quoted block ──────────────────────────────────────

    fun quoteHeader(m: MailMessage): String {
        // Uses the device's default locale, so day and month names follow the user's language.
        val date = SimpleDateFormat("EEE, d MMM yyyy 'at' HH:mm", Locale.getDefault())
            .format(Date(m.dateMs))
        return "$date, ${m.from.formatted()} wrote:"
    }

    fun messageBodyHtml(m: MailMessage): String =
        when { m.html != null -> sanitize(m.html); else -> textToHtml(m.text ?: m.preview) }

    fun replyQuoteHtml(m: MailMessage): String =
        "<br><div>${escape(quoteHeader(m))}</div>" +
            "<blockquote style=\"margin:0 0 0 .8ex;border-left:1px solid #ccc;padding-left:1ex\">${messageBodyHtml(m)}</blockquote>"

    fun replyQuoteText(m: MailMessage): String {
        // The fallback order is text, then HTML converted by htmlToText, then preview. Every line,
        // blank ones included, gets "> ".
        val text = m.text ?: m.html?.let { htmlToText(it) } ?: m.preview
        return "\n\n${quoteHeader(m)}\n" + text.lines().joinToString("\n") { "> $it" }
    }

    private fun fwdHeader(m: MailMessage): List<String> {
        val date = SimpleDateFormat("EEE, d MMM yyyy 'at' HH:mm", Locale.getDefault())
            .format(Date(m.dateMs))
        // listOfNotNull drops the cc line when there are no cc recipients.
        return listOfNotNull(
            "---------- Forwarded message ----------",
            "From: ${m.from.formatted()}",
            "Date: $date",
            "Subject: ${m.subject}",
            m.to.joinToString(", ") { it.formatted() },
            if (m.cc.isNotEmpty()) m.cc.joinToString(", ") { it.formatted() } else null,
        )
    }

    fun forwardHtml(m: MailMessage): String =
        "<br><div>" + fwdHeader(m).joinToString("<br>") { escape(it) } +
            "</div><br>${messageBodyHtml(m)}"

    fun forwardText(m: MailMessage): String =
        "\n\n" + fwdHeader(m).joinToString("\n") + "\n\n" + (m.text ?: m.html?.let { htmlToText(it) } ?: m.preview)
}
