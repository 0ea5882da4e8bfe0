package com.telriRen.gov.np.core

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the ChatSafety object. It holds the chat safety
// requests, privacy settings, reporting, content reason labels and the
// hidden-item and blocked-author checks. The members below are declared in
// other parts of the object and are used here:
//
// class PersonCard
// class Privacy
// class ReportMessage
// class RequestRow
// class ThreadMeta
// fun setPrivacy(privacy: Privacy)
// fun getPrivacy(): Privacy
// fun setRequests(list: List<RequestRow>)
// fun getRequests(): List<RequestRow>
// fun setVersion(i: Int)
// fun getVersion(): Int
// fun persist()
// fun refresh(force: Boolean)
// fun errorText(e: Throwable): String
// fun patchMeta(keys: Array<String>, f: (ThreadMeta) -> ThreadMeta)
// fun enc(s: String): String
// fun parsePrivacy(o: JSONObject): Privacy
// fun getBlocked(): List<PersonCard>
object ChatSafety {
    suspend fun savePrivacy(p: Privacy): String? {
        val prev = getPrivacy()
        // The new settings show at once. The catch below puts back the earlier value if the
        // request fails.
        setPrivacy(p) // optimistic
        return try {
            val o = JSONObject()
                .put("hide_online", p.hideOnline)
                .put("hide_read_receipts", p.hideReadReceipts)
                .put("dm_policy", p.dmPolicy)
            val raw = Api.rawJson("PUT", "/v1/safety/privacy", o.toString())
            // If the reply cannot be parsed, the save still counts as done and the settings set
            // above stay in place.
            try { setPrivacy(parsePrivacy(JSONObject(raw))) } catch (e: Throwable) {}
            null
        } catch (e: Throwable) { setPrivacy(prev); errorText(e) }
    }

    suspend fun acceptRequest(thread: String): String? = try {
        Api.rawJson("POST", "/v1/chat/requests/${enc(thread)}/accept")
        // The argument may be either a thread or a public id, so rows matching either are dropped.
        setRequests(getRequests().filter { it.thread != thread && it.publicId != thread })
        // Restricted threads keep their request flag after acceptance.
        patchMeta(arrayOf(thread)) { if (it.restricted) it else it.copy(request = false) }
        refresh(force = true)
        Connections.refresh()
        null
    } catch (e: Throwable) { errorText(e) }

    suspend fun deleteRequest(thread: String): String? = try {
        Api.rawJson("POST", "/v1/chat/requests/${enc(thread)}/delete")
        setRequests(getRequests().filter { it.thread != thread && it.publicId != thread })
        // The version is raised only after the shorter list has been persisted.
        persist(); setVersion(getVersion() + 1)
        null
    } catch (e: Throwable) { errorText(e) }

    suspend fun report(
        userId: String,
        thread: String?,
        reason: String,
        note: String?,
        includeMessages: Boolean,
        messages: List<ReportMessage>,
        alsoBlock: Boolean,
    ): String? {
        fun fail(e: Throwable): String =
            if (e is Api.ServerError && e.code == 429)
                nl("You've sent a lot of reports today. Try again tomorrow.", "आज धेरै रिपोर्ट पठाइसक्नुभयो। भोलि फेरि प्रयास गर्नुहोस्।") else errorText(e)
        try {
            val o = JSONObject().put("user_id", userId).put("reason", reason)
            if (!thread.isNullOrEmpty()) o.put("thread", thread)
            // A blank note is left out. Otherwise it is trimmed and cut to 1000 characters.
            if (note != null && note.trim().isNotEmpty()) o.put("note", note.trim().take(1000))
            o.put("include_messages", includeMessages)
            if (includeMessages && messages.isNotEmpty()) {
                // At most 50 messages are sent, each text cut to 4000 characters. The list of ids
                // always matches the messages sent.
                val ms = messages.take(50)
                o.put("message_ids", JSONArray(ms.map { it.id }))
                o.put("messages", JSONArray(ms.map {
                    JSONObject().put("id", it.id)
                        .put("from_handle", it.fromHandle).put("from_me", it.fromMe)
                        .put("ts", it.ts).put("text", it.text.take(4000))
                }))
            }
            o.put("also_block", alsoBlock)
            Api.rawJson("POST", "/v1/safety/reports", o.toString())
        } catch (e: Throwable) { return fail(e) }
        // Local blocking runs only after the report is accepted. If it then fails, an error is
        // returned even though the report was already sent.
        if (alsoBlock) {
            try {
                patchMeta(arrayOf(userId, thread ?: "")) { it.copy(blocked = true) }
                refresh(force = true)
                Connections.refresh()
            } catch (e: Throwable) { return fail(e) }
        }
        return null
    }

    val contentReasons = listOf(
        "harassment", "sexual", "hate", "violence",
        "illegal", "spam", "impersonation", "child_safety", "other",
    )

    /**
     * Any unknown reason, including "other", falls through to "Something else".
     */
    fun contentReasonLabel(r: String) = when (r) {
        "harassment" -> nl("Harassment or bullying", "उत्पीडन वा धम्की")
        "sexual" -> nl("Nudity or sexual content", "नग्नता वा यौन सामग्री")
        "hate" -> nl("Hate speech", "घृणास्पद बोली")
        "violence" -> nl("Violence or threats", "हिंसा वा धम्की")
        "illegal" -> nl("Illegal goods or activity", "गैरकानुनी सामान वा गतिविधि")
        "spam" -> nl("Spam", "स्प्याम")
        "impersonation" -> nl("Impersonation", "अरूको नक्कल")
        "child_safety" -> nl("Child safety", "बाल सुरक्षा")
        else -> nl("Something else", "अन्य")
    }

    // ── Local hidden items + blocked authors ──
    private val _hiddenItems: MutableState<Set<String>> = mutableStateOf(emptySet())
    private val _blockedAuthors: MutableState<Set<String>> = mutableStateOf(emptySet())
    private fun setHiddenItems(v: Set<String>) { _hiddenItems.value = v }
    fun getHiddenItems(): Set<String> = _hiddenItems.value
    private fun setBlockedAuthors(v: Set<String>) { _blockedAuthors.value = v }
    fun getBlockedAuthors(): Set<String> = _blockedAuthors.value
    fun hideItem(kind: String, id: String) {
        // Empty ids are ignored. The key is "kind:id", so the same id under two kinds is stored
        // twice.
        if (id.isNotEmpty()) setHiddenItems(getHiddenItems() + "$kind:$id")
    }
    fun isHiddenItem(kind: String, id: String) = getHiddenItems().contains("$kind:$id")

    fun isAuthorBlocked(vararg ids: String?): Boolean {
        // Each id is trimmed and one leading "@" is removed, so " @abc " becomes "abc". Null or
        // blank ids are skipped.
        val keys = ids.mapNotNull { it?.trim()?.removePrefix("@")?.takeIf { s -> s.isNotEmpty() } }
        if (keys.isEmpty()) return false
        val local = getBlockedAuthors()
        val server = getBlocked()
        return keys.any { k ->
            k in local || server.any { it.userId == k || it.publicId == k || it.handle.equals(k, true) }
        }
    }
}
