package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.l10n
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends one reply, appending the confirmed row to the open thread and
 * bumping the post's reply count. Any failure other than cancellation surfaces as the localized
 * send error.
 */
internal suspend fun sendReply(
  post: Api.StatusPost, body: String, replies: MutableMap<String, List<Api.StatusReply>>,
  posts: MutableState<List<Api.StatusPost>?>, replyDraft: MutableState<String>, errorMsg: MutableState<String?>,
) {
  try {
    val reply = Api.statusReply(post.id, body)
    // This appends only after the server returns the reply. If no list exists yet, the reply
    // starts one.
    replies[post.id] = ((replies[post.id] ?: emptyList()) + reply)
    posts.value = posts.value?.map { if (it.id == post.id) it.copy(reply_count = it.reply_count + 1) else it }
    // The draft is cleared only on success, so a failed send keeps the text for retrying.
    replyDraft.value = ""
  } catch (e: CancellationException) { throw e
  } catch (_: Throwable) { errorMsg.value = l10n("Could not send reply.") }
}
