package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

/** Fetches one thread's replies; a failed fetch stores an empty list. */
internal suspend fun loadReplies(replies: MutableMap<String, List<Api.StatusReply>>, post: Api.StatusPost) {
  // Storing an empty list marks the thread as loaded, so the opener won't refetch it.
  replies[post.id] = try { Api.statusReplies(post.id) } catch (_: Throwable) { emptyList() }
}
