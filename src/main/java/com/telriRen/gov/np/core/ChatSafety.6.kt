package com.telriRen.gov.np.core

import androidx.compose.ui.graphics.Color
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONObject

object ChatSafety {

    private var attachedUser: String = ""
    /**
     * True for bot / system accounts: their handles & ids start
     * with "bot." / "system".
     */
    fun isBotId(id: String?): Boolean {
        // A null or blank id becomes "" and is never a bot. "system" has no dot, so any id
        // beginning with it matches.
        val s = id?.trim()?.lowercase().orEmpty()
        return s.startsWith("bot.") || s.startsWith("system")
    }

    /** Owner controls matrix: only OTHER real humans' content. */
    fun canModerate(authorId: String?, mine: Boolean, handle: String? = null): Boolean {
        if (mine) return false
        if (authorId.isNullOrBlank() || isBotId(authorId) || isBotId(handle)) return false
        // While no user is attached, the string is empty and this check is skipped.
        if (attachedUser.isNotEmpty() && authorId == attachedUser) return false          // zero self-report
        // Handles are compared without a leading "@" and ignoring case, so "@Ram" and "ram" count
        // as the same account.
        val h = handle?.trim()?.removePrefix("@")
        if (!h.isNullOrEmpty() && getMyHandle() != null
            && h.equals(getMyHandle(), true)) return false
        return true
    }

    /** File a report. On success (or a duplicate) the item is hidden locally,
     * and the author is blocked when asked for and not refused by the server. */
    suspend fun reportContent(
        kind: String,
        id: String,
        reason: String,
        note: String?,
        alsoBlock: Boolean,
        authorId: String? = null,
        parentId: String? = null,
        peer: String? = null,
        text: String? = null,
    ): ReportResult {
        return try {
            val payload = JSONObject()
                .put("kind", kind).put("id", id).put("reason", reason)
                .put("also_block", alsoBlock)
            // The note is trimmed and capped at 1000 characters; text below is capped at 4000 but
            // not trimmed.
            if (!note.isNullOrBlank()) payload.put("note", note.trim().take(1000))
            if (!parentId.isNullOrEmpty()) payload.put("parent_id", parentId)
            if (!peer.isNullOrEmpty()) payload.put("peer", peer)
            if (!text.isNullOrEmpty()) payload.put("text", text.take(4000))
            val resp = try {
                JSONObject(Api.rawJson("POST", "/v1/moderation/reports", payload.toString()))
            } catch (e: Api.ServerError) {
                // A 409 means the report was already filed; treat it as success.
                if (e.code == 409) JSONObject().put("duplicate", true) else throw e
            }
            // Runs only after the POST succeeds or returns 409; any other failure leaves the item
            // visible.
            hideItem(kind, id)
            // When the server omits "blocked", including the 409 duplicate reply, the block is
            // taken as accepted, so alsoBlock alone decides it.
            val blocked = alsoBlock && resp.optBoolean("blocked", true)
            if (blocked && !authorId.isNullOrEmpty()) {
                // The author is added to the local block list before both refreshes, so the
                // reloaded data already excludes them.
                setBlockedAuthors(getBlockedAuthors() + authorId)
                refresh(true); Connections.refresh()
            }
            val msg = str(resp, "message").ifEmpty {
                nl("Thanks for letting us know. Our team reviews every report within 24 hours. You won't see this anymore.",
                   "जानकारी दिनुभएकोमा धन्यवाद। हाम्रो टोलीले हरेक रिपोर्ट २४ घण्टाभित्र हेर्छ। तपाईंले यो अब देख्नुहुने छैन।")
            }
            ReportResult(alert = null, toast = msg, blocked = blocked)
        } catch (e: Throwable) {
            // Errors that are not server errors get code 0 and fall through to the message checks
            // or the generic alert.
            val code = (e as? Api.ServerError)?.code ?: 0
            val message = e.message ?: ""
            ReportResult(alert = when {
                code == 429 -> nl("You've sent a lot of reports. Try again later.",
                                  "धेरै रिपोर्ट पठाइसक्नुभयो। केही बेरपछि प्रयास गर्नुहोस्।")
                // Matches the quoted token "self" in the error text, not any word containing self.
                message.contains("\"self\"") ->
                    nl("You can't report your own content.",
                       "आफ्नै सामग्री रिपोर्ट गर्न मिल्दैन।")
                message.contains("not_found") ->
                    nl("This is no longer available.",
                       "यो अब उपलब्ध छैन।")
                else -> nl("Couldn't send the report. Check your connection and try again.",
                           "रिपोर्ट पठाउन सकिएन। इन्टरनेट जाँचेर फेरि प्रयास गर्नुहोस्।")
            })
        }
    }

    // ---------- JSON parse helpers ----------
    @Throws(UnsupportedEncodingException::class)
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * Missing keys and JSON null both give "", so callers only test for empty.
     */
    private fun str(o: JSONObject, k: String) = if (o.has(k) && !o.isNull(k)) o.optString(k) else ""
    private fun strOrNull(o: JSONObject, k: String) = str(o, k).takeIf { it.isNotEmpty() }

    private fun parseTokens(o: JSONObject?): ThemeTokens? {
        o ?: return null
        // out_bg accepts a hex string or an array of up to two hex colours
        // (gradient); unparseable entries are skipped.
        val outGrads = mutableListOf<Color>()
        val arr = o.optJSONArray("out_bg")
        if (arr != null) {
            // Only the first two entries are read; an array of two with one bad colour yields a
            // one-colour list.
            for (i in 0 until minOf(2, arr.length())) {
                c(arr.optString(i)).takeIf { it != Color.Unspecified }?.let { outGrads.add(it) }
            }
        } else strOrNull(o, "out_bg")?.let {
            c(it).takeIf { color -> color != Color.Unspecified }?.let { outGrads.add(it) }
        }
        val bg = c(str(o, "bg"))
        val outText = c(str(o, "out_text"))
        val inBg = c(str(o, "in_bg"))
        val inText = c(str(o, "in_text"))
        val accent = c(str(o, "accent"))
        val meta = c(str(o, "meta"))
        // At least one outgoing colour and all five base colours are required; meta alone may fall
        // back to inText at 70% alpha.
        if (outGrads.isEmpty()) return null
        if (listOf(bg, outText, inBg, inText, accent).any { it == Color.Unspecified }) return null
        return ThemeTokens(bg, outGrads, outText, inBg, inText, accent,
            if (meta == Color.Unspecified) inText.copy(alpha = 0.7f) else meta)
    }

    private fun parseTheme(o: JSONObject?): ThemeRef? {
        o ?: return null
        val id = str(o, "id")
        if (id.isEmpty()) return null
        val accent = strOrNull(o, "accent")
        val builtin = builtinTheme(id, accent)   // client floor: render even if tokens missing
        return ThemeRef(
            id = id,
            name = str(o, "name").ifEmpty { builtin?.name ?: id },
            accent = accent,
            light = parseTokens(o.optJSONObject("light")) ?: builtin?.light ?: return null,
            dark = parseTokens(o.optJSONObject("dark")) ?: builtin?.dark ?: return null,
        )
    }

    private fun parseMeta(
        o: JSONObject,
        threadFallback: String = "",
        publicFallback: String = "",
    ): ThreadMeta {
        val nicks = mutableListOf<Nickname>()
        o.optJSONArray("nicknames")?.let { arr ->
            for (i in 0 until arr.length()) {
                val n = arr.optJSONObject(i) ?: continue
                val nick = str(n, "nickname")
                // Entries with a blank nickname are skipped.
                if (nick.isBlank()) continue
                nicks.add(Nickname(str(n, "user_id"), str(n, "handle").removePrefix("@"),
                    nick, str(n, "set_by_handle"), n.optLong("updated_at_ms")))
            }
        }
        val mute = o.optJSONObject("mute")?.let { Mute(
            it.optBoolean("muted"),
            if (it.isNull("until_ms") || !it.has("until_ms")) null else it.optLong("until_ms"),
            it.optBoolean("always")) } ?: Mute(false, null, false)
        val group = o.optJSONObject("group")?.let { GroupInfo(str(it, "name"),
            strOrNull(it, "photo_id"), strOrNull(it, "photo_url")) }
        return ThreadMeta(
            thread = str(o, "thread").ifEmpty { threadFallback },
            threadPublicId = str(o, "thread_public_id").ifEmpty { publicFallback },
            kind = str(o, "kind").ifEmpty { "dm" },
            nicknames = nicks,
            theme = parseTheme(o.optJSONObject("theme")),
            quickReaction = strOrNull(o, "quick_reaction"),
            mute = mute,
            group = group,
            blocked = o.optBoolean("blocked"),
            restricted = o.optBoolean("restricted"),
            request = o.optBoolean("request"),
            peerHidesRead = o.optBoolean("peer_hides_read"),
            peerHidesOnline = o.optBoolean("peer_hides_online"),
            updatedAtMs = o.optLong("updated_at_ms"),
        )
    }

}
