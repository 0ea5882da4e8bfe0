package com.telriRen.gov.np.core

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/**
 * Format and URL policy helpers for the office editor.
 */
object OfficeFormats {

    enum class Family { Document, Spreadsheet, Presentation, Pdf, Other }

    /** Formats opened in the editor; also the picker's formats. */
    val OFFICE_EXTS: Set<String> = setOf("docx", "xlsx", "pptx", "odt", "ods", "odp")
    /** Further formats accepted for inbound files. */
    val LEGACY_EXTS: Set<String> = setOf("doc", "xls", "ppt")
    /** Formats treated as documents in the vault: [OFFICE_EXTS], [LEGACY_EXTS] and PDF. */
    val VAULT_DOC_EXTS: Set<String> = OFFICE_EXTS + LEGACY_EXTS + setOf("pdf")

    private val MIME_BY_EXT: Map<String, String> = mapOf(
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "odt" to "application/vnd.oasis.opendocument.text",
        "ods" to "application/vnd.oasis.opendocument.spreadsheet",
        "odp" to "application/vnd.oasis.opendocument.presentation",
        "doc" to "application/msword",
        "xls" to "application/vnd.ms-excel",
        "ppt" to "application/vnd.ms-powerpoint",
        "pdf" to "application/pdf",
    )

    /** Picker MIME types for the [OFFICE_EXTS] formats. */
    val PICKER_MIMES: Array<String> = OFFICE_EXTS.map { MIME_BY_EXT.getValue(it) }.toTypedArray()
    /** MIME types accepted for inbound files ([OFFICE_EXTS] and [LEGACY_EXTS]). */
    val INBOUND_MIMES: Set<String> = (OFFICE_EXTS + LEGACY_EXTS).map { MIME_BY_EXT.getValue(it) }.toSet()

    const val HOST = "officehub.example"
    const val ORIGIN = "https://officehub.example"

    fun extOf(name: String?): String {
        val n = name?.trim().orEmpty()
        val i = n.lastIndexOf('.')
        if (i <= 0 || i == n.length - 1) return ""
        val ext = n.substring(i + 1).lowercase()
        // Letters/digits only, at most 5 characters.
        if (!ext.all { it.isLetterOrDigit() }) return ""
        return if (ext.length > 5) "" else ext
    }

    fun stemOf(name: String): String {
        val e = extOf(name)
        val n = name.trim()
        return if (e.isEmpty()) n else n.dropLast(e.length + 1)
    }

    fun familyOf(ext: String): Family = when (ext.lowercase()) {
        "doc", "docx", "odt" -> Family.Document
        "xls", "xlsx", "ods" -> Family.Spreadsheet
        "ppt", "pptx", "odp" -> Family.Presentation
        "pdf" -> Family.Pdf
        else -> Family.Other
    }

    fun mimeFor(ext: String): String = MIME_BY_EXT[ext.lowercase()] ?: "application/octet-stream"

    /** Reverse lookup of an extension from a MIME type (parameters ignored). */
    fun extForMime(mime: String?): String? {
        val base = mime?.substringBefore(';')?.trim()?.lowercase() ?: return null
        return MIME_BY_EXT.entries.firstOrNull { it.value == base }?.key
    }

    fun isOfficeName(name: String?): Boolean = extOf(name) in OFFICE_EXTS
    fun isVaultDocName(name: String?): Boolean = extOf(name) in VAULT_DOC_EXTS
    fun isInboundName(name: String?): Boolean =
        extOf(name) in OFFICE_EXTS || extOf(name) in LEGACY_EXTS

    /**
     * True only for our origin (https, our host, default port, no user info) with a path
     * under /docs/ or /browser/ that has no "." or ".." segment and no backslash.
     */
    fun isAllowedActionUrl(raw: String?): Boolean {
        val u = parse(raw) ?: return false
        if (!isOurOrigin(u)) return false
        val path = u.rawPath ?: return false
        for (seg in path.split(*charArrayOf('/'))) {
            val decoded = seg.replace("%2e", ".", ignoreCase = true)
            if (decoded == "." || decoded == "..") return false
        }
        if (path.contains('\\') || path.contains("%5c", ignoreCase = true)) return false
        return path.startsWith("/docs/") || path.startsWith("/browser/")
    }

    /** True for any https URL on our origin. */
    fun isOurUrl(raw: String?): Boolean {
        val u = parse(raw) ?: return false
        return isOurOrigin(u)
    }

    private fun parse(raw: String?): URI? {
        if (raw.isNullOrBlank()) return null
        return try { URI(raw.trim()) } catch (e: Exception) { null }
    }

    private fun isOurOrigin(u: URI): Boolean {
        if (u.scheme?.lowercase() != "https") return false
        if (u.host?.lowercase() != HOST) return false
        val port = u.port
        if (port != -1 && port != 443) return false
        return u.rawUserInfo == null
    }

    /** Cleans a file name and caps it at 120 chars, keeping the extension.
     *  Returns [fallback] when nothing usable remains. */
    fun sanitizeName(raw: String?, fallback: String = "Document"): String {
        var n = (raw ?: "")
            .replace(Regex("[\\p{Cntrl}\\\\/:*?\"<>|]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trim(*charArrayOf('.'))
            .trim()
        if (n.isEmpty()) n = fallback
        if (n.length <= 120) return n
        val ext = extOf(n)
        if (ext.isEmpty()) return n.take(120).trim()
        val stem = n.dropLast(ext.length + 1).take(119 - ext.length).trim()
        return "$stem.$ext"
    }

    /** Rename target name keeping the format's extension. */
    fun renamed(newStem: String, ext: String): String {
        val e = ext.lowercase()
        val clean = sanitizeName(newStem, "Untitled")
        val withoutExt = if (extOf(clean) == e) stemOf(clean) else clean
        return sanitizeName("$withoutExt.$e", "Untitled.$e")
    }

    /** Inbound intake naming: display name wins when it's an accepted
     *  format; else synthesize from MIME ext; else null = reject upload. */
    fun inboundName(displayName: String?, mime: String?): String? {
        val dn = displayName?.let { sanitizeName(it) }
        if (dn != null && isInboundName(dn)) return dn
        val ext = extForMime(mime) ?: return null
        if (ext !in OFFICE_EXTS && ext !in LEGACY_EXTS) return null
        val stem = dn?.let { stemOf(it).ifBlank { null } } ?: "Document"
        return sanitizeName("$stem.$ext")
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    fun formatSize(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> "${(bytes + 512) / 1024} KB"
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }

    /** UI copy keyed on the structured error code, falling back to the HTTP status. */
    fun errorMessage(status: Int, code: String?): String = when (code) {
        "too_large" -> "That file is too large. Documents can be up to 50 MB (30 MB for password-protected files)."
        "too_many_files" -> "You have too many documents. Delete some and try again."
        "unsupported" -> "This file type can't be opened in Quillbox."
        "not_an_office_file" -> "That file isn't a Word, Excel or PowerPoint document."
        "password_protected" -> "This document is password-protected."
        "hash_mismatch" -> "The file didn't upload completely. Try again."
        "convert_failed" -> "The document couldn't be converted."
        "quota_exceeded" -> "Your Quillbox storage is full. Delete some documents and try again."
        "rate_limited" -> "Too many conversions. Wait a few minutes and try again."
        "office_unavailable" -> "Quillbox is busy right now. Try again in a moment."
        "encrypted" -> "This file is end-to-end encrypted, so it can't be opened in the editor."
        "not_found" -> "This document is no longer available."
        "bad_name" -> "That file name can't be used. Try a shorter name without special characters."
        else -> when (status) {
            401 -> "Your session expired. Sign in again."
            403 -> "You don't have access to this document."
            404 -> "This document is no longer available."
            413 -> "That file is too large."
            415 -> "This file type isn't supported."
            429 -> "Too many attempts. Wait a moment and try again."
            507 -> "Your Quillbox storage is full."
            in 500..599 -> "The server had a problem. Try again shortly."
            0 -> "Couldn't reach Quillbox. Check your connection."
            else -> "Something went wrong ($status)."
        }
    }
}
