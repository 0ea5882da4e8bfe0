package com.telriRen.gov.np.core

import org.json.JSONObject

object ChatSafety {

    /** Upload a JPEG (already base64) → returns the attachment id, or null on failure. */
    suspend fun uploadImage(jpegBase64: String): String? = try {
        val body = JSONObject().put("mime", "image/jpeg").put("base64", jpegBase64).toString()
        val res = Api.rawJson("POST", "/v1/community/image", body)
        // An empty id counts as failure.
        str(JSONObject(res), "id").ifEmpty { null }
    } catch (_: Throwable) { null }

    // Looks up the thread meta for the given keys and stores the transformed copy, if one exists.
    private fun patchMeta(keys: Array<out String>, transform: (ThreadMeta) -> ThreadMeta) {
        // If no meta is stored under any of the keys, nothing is written.
        val cur = metaFor(*keys) ?: return
        putMeta(transform(cur))
    }

    /** Block a person on the server, then refresh local state and Connections. */
    suspend fun block(userId: String, threadKeys: Array<String>): String? = try {
        val body = JSONObject().put("user_id", userId).toString()
        Api.rawJson("POST", "/v1/safety/blocks", body)
        // Local state changes only after the server call returns. If it throws, nothing here is
        // touched and the error text is returned; null means success.
        blockedAuthors = blockedAuthors + userId
        patchMeta(arrayOf(userId, *threadKeys)) {
            // Blocking supersedes a restriction, so both restriction flags are cleared.
            it.copy(blocked = true, restricted = false, restrictedPendingReview = false)
        }
        refresh(force = true)
        Connections.refresh()
        null
    } catch (e: Throwable) {
        errorText(e)
    }

    suspend fun unblock(userId: String, threadKeys: Array<String>): String? = try {
        Api.rawJson("DELETE", "/v1/safety/blocks/" + enc(userId))
        val remaining = blockedAuthors - userId
        // Collect every key of the matching blocked cards before those cards are dropped below. An
        // author may sit in blockedAuthors under a handle or public id, not just userId.
        val cardKeys = blocked.filter { it.userId == userId || it.publicId == userId }
            .flatMap { listOf(it.userId, it.publicId, it.handle) }.filterNotNull().toSet()
        blockedAuthors = remaining - cardKeys
        patchMeta(arrayOf(userId, *threadKeys)) { it.copy(blocked = false) }
        blocked = blocked.filterNot { it.userId == userId || it.publicId == userId }
        refresh(force = true)
        null
    } catch (e: Throwable) {
        errorText(e)
    }

    suspend fun restrict(userId: String, threadKeys: Array<String>): String? = try {
        val body = JSONObject().put("user_id", userId).toString()
        Api.rawJson("POST", "/v1/safety/restricts", body)
        // A new restriction starts out pending review.
        patchMeta(arrayOf(userId, *threadKeys)) { it.copy(restricted = true, restrictedPendingReview = true) }
        refresh(force = true)
        null
    } catch (e: Throwable) {
        errorText(e)
    }

    suspend fun unrestrict(userId: String, threadKeys: Array<String>): String? = try {
        Api.rawJson("DELETE", "/v1/safety/restricts/" + enc(userId))
        patchMeta(arrayOf(userId, *threadKeys)) { it.copy(restricted = false, restrictedPendingReview = false) }
        restricted = restricted.filterNot { it.userId == userId || it.publicId == userId }
        refresh(force = true)
        null
    } catch (e: Throwable) {
        errorText(e)
    }

    suspend fun restrictedComments(): List<PendingComment> = try {
        val res = Api.rawJson("GET", "/v1/safety/restricts/comments")
        val arr = JSONObject(res).optJSONArray("comments")
        val out = ArrayList<PendingComment>()
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing author still yields a comment, with its author fields read from an empty
            // object.
            val author = o.optJSONObject("author") ?: JSONObject()
            out.add(
                PendingComment(
                    surface = str(o, "surface"),
                    commentId = str(o, "comment_id"),
                    postId = str(o, "post_id"),
                    body = str(o, "body"),
                    authorHandle = str(author, "handle"),
                    authorName = str(author, "display_name"),
                    createdAt = o.optLong("created_at_ms"),
                )
            )
        }
        out
    } catch (_: Throwable) {
        // Any failure yields an empty list, the same as having no pending comments.
        emptyList()
    }

    suspend fun approveComment(surface: String, commentId: String): String? = try {
        val body = JSONObject().put("surface", surface).put("comment_id", commentId).toString()
        Api.rawJson("POST", "/v1/safety/restricts/comments/approve", body)
        null
    } catch (e: Throwable) {
        errorText(e)
    }
}
