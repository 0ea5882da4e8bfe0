package com.telriRen.gov.np.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client models and JSON mapping helpers for chat safety features.
 */
object ChatSafety {

    /** A chat system event. */
    data class SystemEvent(val id: String, val kind: String, val actorHandle: String, val actorIsMe: Boolean,
        val targetHandle: String?, val value: String?, val text: String, val ts: Long)
    // A connection card: ids, handle, display name, initials and optional avatar photo.
    data class PersonCard(val userId: String, val publicId: String, val handle: String,
        val displayName: String, val initials: String, val avatarPhotoId: String?, val createdAtMs: Long)

    /** A group's name and optional photo. */
    data class GroupInfo(val name: String, val photoId: String?, val photoUrl: String?)

    /** A pending comment on a surface. */
    data class PendingComment(
        val surface: String,
        val commentId: String,
        val postId: String,
        val body: String,
        val authorHandle: String,
        val authorName: String,
        val createdAtMs: Long,
    )

    /** A nickname set for a user, with who set it and when. */
    data class Nickname(
        val userId: String,
        val handle: String,
        val nickname: String,
        val setByHandle: String,
        val updatedAtMs: Long,
    )

    /** Per-chat mute. Active while muted && (always || until == null || until > now). */
    data class Mute(val muted: Boolean, val untilMs: Long?, val always: Boolean) {
        /**
         * Expiry is strict: with untilMs 1000, a check at now 1000 is already unmuted. A null
         * untilMs while muted means muted with no end.
         */
        fun activeAt(now: Long): Boolean = muted && (always || untilMs == null || untilMs > now)
    }
    /** A message-request row. */
    data class RequestRow(val threadId: String, val publicId: String, val handle: String, val displayName: String,
        val initials: String, val photoId: String?, val reason: String, val lastTs: Long)

    /** Privacy settings. dmPolicy defaults to "connections". */
    data class Privacy(val hideOnline: Boolean, val hideReadReceipts: Boolean, val dmPolicy: String)

    private fun JSONObject.str(k: String) = optString(k, "")
    /**
     * An empty value is treated the same as an absent key and becomes null.
     */
    private fun JSONObject.strOrNull(k: String): String? = optString(k, "").takeIf { it.isNotEmpty() }

    /**
     * Parses a response holding an `events` array into system events.
     */
    fun parseEvents(raw: String): List<SystemEvent> {
        // Malformed JSON or a missing `events` array yields an empty list rather than throwing.
        val arr = runCatching { JSONObject(raw).optJSONArray("events") }.getOrNull() ?: return emptyList()
        val out = ArrayList<SystemEvent>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, so the result can be shorter than the array.
            val o = arr.optJSONObject(i) ?: continue
            out += parseEvent(o)
        }
        return out
    }

    // Missing id falls back to "kind:ts"; a non-positive ts falls back to the current time.
    private fun parseEvent(o: JSONObject) = SystemEvent(
        id = o.str("id").ifEmpty { "${o.str("kind")}:${o.optLong("ts")}" },
        kind = o.str("kind"), actorHandle = o.str("actor_handle"), actorIsMe = o.optBoolean("actor_is_me"),
        targetHandle = o.strOrNull("target_handle"), value = o.strOrNull("value"),
        text = o.str("text"), ts = o.optLong("ts").takeIf { it > 0 } ?: System.currentTimeMillis(),
    )

    /** Parses an array of person objects into cards; the public id falls back to the user id. */
    private fun parseCards(arr: JSONArray?): List<PersonCard> {
        val out = ArrayList<PersonCard>()
        // A missing array gives an empty list, so callers never handle null.
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out += PersonCard(
                userId = o.str("user_id"), publicId = o.str("public_id").ifEmpty { o.str("user_id") },
                handle = o.str("handle").removePrefix("@"), displayName = o.str("display_name"),
                initials = o.str("initials"), avatarPhotoId = o.strOrNull("avatar_photo_id"),
                createdAtMs = o.optLong("created_at_ms"),
            )
        }
        return out
    }

    /**
     * Missing flags read as false, so online status and read receipts stay visible unless the
     * server turns them off.
     */
    private fun parsePrivacy(o: JSONObject) = Privacy(
        o.optBoolean("hide_online"), o.optBoolean("hide_read_receipts"),
        o.str("dm_policy").ifEmpty { "connections" },
    )

    private fun parseRequests(arr: JSONArray?): List<RequestRow> {
        val out = ArrayList<RequestRow>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // When no thread id is sent, the public id stands in as the thread key.
            out += RequestRow(o.str("thread").ifEmpty { o.str("public_id") }, o.str("public_id"),
                o.str("handle").removePrefix("@"), o.str("display_name"), o.str("initials"),
                o.strOrNull("avatar_photo_id"), o.str("reason"), o.optLong("last_ts"))
        }
        // Newest request first; the sort is stable, so rows with equal lastTs keep their server
        // order.
        return out.sortedByDescending { it.lastTs }
    }

}
