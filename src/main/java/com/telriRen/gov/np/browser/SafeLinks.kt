/*
 * Vets and classifies links without Android APIs. Address-bar input is first normalized to a URL,
 * the URL is sorted into a Kind by its scheme, and its host is extracted. The host is then checked
 * against the app's own domain, for punycode, and for mixed-script labels. Intent URIs are mined
 * for an https fallback URL and a package name, and download filenames are derived from headers,
 * the URL or the MIME type. Every function is stateless, so callers may combine them in any order.
 */
package com.telriRen.gov.np.browser

/**
 * Pure (android-free) link vetting for the in-app browser.
 */
object SafeLinks {

    enum class Kind { Web, Mail, Tel, Sms, Intent, Market, Blocked }

    val SAFE_INTENT_PACKAGES = setOf(
        "",
        "com.khalti",
        "com.swifttech.imepaynew",
        "com.nagarikapp",
        "np.com.hamropatro",
        "org.openstreetmap.osmand", "net.osmand",
        "com.google.android.apps.maps",
    )

    /**
     * Trailing dots are stripped and case is folded first. A match requires the exact domain or a
     * dot-separated subdomain, so a.browserhost.example. matches while xbrowserhost.example does
     * not.
     */
    fun isOurHost(host: String?): Boolean {
        val h = host?.lowercase()?.trimEnd(*charArrayOf('.')) ?: return false
        return h == "browserhost.example" || h.endsWith(".browserhost.example")
    }

    // Treat a bare domain from the address bar (a dot, no scheme, no spaces) as https://.
    fun normalize(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        val bare = ':' !in s && '.' in s && s.none { it.isWhitespace() }
        return if (bare || s.startsWith("www.", ignoreCase = true)) "https://$s" else s
    }

    /**
     * Returns an empty scheme when the URL has no colon.
     */
    fun schemeOf(url: String): String =
        url.substringBefore(':', "").trim().lowercase()

    /**
     * A missing or unlisted scheme, such as file or javascript, maps to Blocked.
     */
    fun kindOf(url: String): Kind = when (schemeOf(url)) {
        "https" -> Kind.Web
        "http" -> Kind.Web
        "mailto" -> Kind.Mail
        "tel" -> Kind.Tel
        "sms", "smsto" -> Kind.Sms
        "intent" -> Kind.Intent
        "market" -> Kind.Market
        else -> Kind.Blocked
    }

    /**
     * If URI throws, the fallback strips path, query, fragment, userinfo and port by hand. If URI
     * parses but finds no host, null is returned without trying the fallback.
     */
    fun hostOf(url: String): String? =
        runCatching { java.net.URI(url).host?.lowercase() }.getOrElse {
            url.substringAfter("://", "")
                .substringBefore('/').substringBefore('?').substringBefore('#')
                .substringAfterLast('@').substringBefore(':').lowercase()
                .ifEmpty { null }
        }

    // Homograph signals (host is already ASCII/punycode off the wire):
    fun isPunycode(host: String?): Boolean =
        host?.split(*charArrayOf('.'))?.any { it.startsWith("xn--", ignoreCase = true) } == true

    fun displayHost(host: String?): String {
        if (host.isNullOrEmpty()) return ""
        val unicode = runCatching {
            java.net.IDN.toUnicode(host, java.net.IDN.ALLOW_UNASSIGNED)
        }.getOrDefault(host)
        return unicode.removePrefix("www.")
    }

    // True when the host mixes scripts within a label (Latin + Cyrillic/Greek
    // lookalikes) — the classic homograph tell. Never exotic-only names.
    fun looksDeceptive(host: String?): Boolean {
        // Works on the Unicode display form, so punycode hosts are decoded before their letters
        // are checked.
        val ascii = displayHost(host)
        if (ascii.isEmpty()) return false
        val labels = ascii.split(*charArrayOf('.'))
        return labels.any { label ->
            var latin = false
            var other = false
            for (c in label) {
                val block = Character.UnicodeBlock.of(c)
                when {
                    // Only ASCII letters count as Latin; digits and hyphens set neither flag. A
                    // label mixing p and Cyrillic а is flagged, while an all-Cyrillic label is
                    // not.
                    c in 'a'..'z' || c in 'A'..'Z' -> latin = true
                    block == Character.UnicodeBlock.CYRILLIC ||
                        block == Character.UnicodeBlock.GREEK -> other = true
                    else -> {}
                }
            }
            latin && other
        }
    }

    fun isHttps(url: String): Boolean = schemeOf(url) == "https"

    // --- intent: vetting ---------------------------------------------------

    // Pull the `S.browser_fallback_url=<encoded>` extra, decode, and return it
    // only if it is an https URL.
    fun intentFallbackUrl(intentUri: String): String? {
        // The captured value ends at the next semicolon.
        val m = Regex("S\\.browser_fallback_url=([^;]+)").find(intentUri) ?: return null
        // A malformed percent-escape makes the whole lookup return null.
        val decoded = runCatching { java.net.URLDecoder.decode(m.groupValues[1], "UTF-8") }
            .getOrElse { return null }
        return if (isHttps(decoded)) decoded else null
    }

    /**
     * The package name must be followed by a semicolon and may contain only letters, digits,
     * underscores and dots.
     */
    fun intentPackage(intentUri: String): String? =
        Regex(";package=([A-Za-z0-9_.]+);").find(intentUri)?.groupValues?.get(1)

    // --- download naming ----------------------------------------------------

    fun guessFileName(url: String, contentDisposition: String?, mime: String?): String {
        // Precedence runs from the RFC 5987 filename* form, to a plain filename, then to the URL's
        // last path segment, and finally to a MIME-based extension.
        val cd = contentDisposition.orEmpty()
        val star = Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(cd)
        if (star != null) {
            return sanitizeName(runCatching {
                java.net.URLDecoder.decode(star.groupValues[1], "UTF-8")
            }.getOrElse { star.groupValues[1] })
        }
        val plain = Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(cd)
        if (plain != null) return sanitizeName(plain.groupValues[1])

        var path = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
        path = runCatching { java.net.URLDecoder.decode(path, "UTF-8") }.getOrDefault(path)
        val clean = sanitizeName(path)
        if (clean.isNotEmpty() && clean.contains('.')) return clean

        val ext = when (mime?.lowercase()) {
            "application/pdf" -> ".pdf"
            "image/png" -> ".png"
            "image/jpeg" -> ".jpg"
            "text/plain" -> ".txt"
            "application/zip" -> ".zip"
            else -> ""
        }
        // An empty name becomes download, plus any extension known for the MIME type.
        return (clean.ifEmpty { "download" }) + ext
    }

    /**
     * Separators, reserved characters and control characters become underscores, and leading dots
     * are then dropped, so ../etc/x becomes _etc_x before the 120-character cap.
     */
    private fun sanitizeName(s: String): String =
        s.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trimStart('.').take(120)
}
