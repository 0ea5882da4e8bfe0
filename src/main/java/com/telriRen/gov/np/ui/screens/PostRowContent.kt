/*
 * Builds a PostCard for one post and wires its callbacks to state owned by the enclosing screen:
 * the shared replies map, the expanded post, the reply draft, the pending delete and the dialog
 * targets. Only one post id is held as expanded, so opening a row replaces any earlier expansion.
 * Replies load lazily on first expansion and are filtered through ChatSafety before display.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.RecsEvents
import com.telriRen.gov.np.ui.chat.ModerationController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** One row's embed, adapting the screen's state to its own post. */
internal class PostRowContent(
  private val router: Router, private val handleOf: Map<String, String>,
  private val replies: MutableMap<String, List<Api.StatusReply>>,
  private val mod: ModerationController, private val recsOn: MutableState<Boolean>,
  private val whyFor: MutableState<String?>, private val expandedId: MutableState<String?>,
  private val replyDraft: MutableState<String>, private val reactChains: HashMap<String, Job>,
  private val scope: CoroutineScope, private val posts: MutableState<List<Api.StatusPost>?>,
  private val errorMsg: MutableState<String?>, private val reactorsFor: MutableState<String?>,
  private val tab: MutableState<String>, private val pendingDelete: MutableState<Api.StatusPost?>,
) {
  /**
   * Reading recsOn, expandedId and replyDraft here, during composition, makes the card recompose
   * when they change.
   */
  @Composable
  operator fun invoke(post: Api.StatusPost) { PostCard(
    post = post, userId = router.userId, handle = handleOf[post.id],
    onShowWhy = if (recsOn.value == true && post.author != router.userId)
      ({ whyFor.value = post.id }) else null,
    expanded = expandedId.value == post.id,
    replies = (replies[post.id] ?: emptyList()).filter { r ->
      !ChatSafety.isHiddenItem("reply", r.id)
        && !ChatSafety.isAuthorBlocked(r.author, r.author_handle)
    }, mod = mod, replyDraft = replyDraft.value,
    onReplyDraft = { replyDraft.value = it },
    onPickReaction = { kind -> pickReaction(reactChains, scope, posts, errorMsg, post, kind) },
    onShowReactors = { reactorsFor.value = post.id },
    onPickReplyReaction = { r, k -> reactReply(replies, scope, errorMsg, post, r, k) },
    onToggleReplies = {
      if (expandedId.value == post.id) { expandedId.value = null; replyDraft.value = "" }
      else {
        expandedId.value = post.id
        // All rows share one draft, so opening another thread discards text typed for the previous
        // one.
        replyDraft.value = ""
        // The position is the post's index in the current list. It is null when the list is null
        // or the post is absent, because indexOfFirst returns -1. For example, the third post
        // gives 2.
        if (recsOn.value == true) RecsEvents.open("post:" + post.id, tab.value,
          posts.value?.indexOfFirst { it.id == post.id }?.takeIf { it >= 0 })
        // A null entry means the thread was never fetched. A failed fetch stores an empty list, so
        // later expansions do not refetch it.
        if (replies[post.id] == null) scope.launch { loadReplies(replies, post) }
      }
    },
    onSendReply = {
      val body = replyDraft.value.trim()
      if (body.isNotEmpty()) scope.launch { sendReply(post, body, replies, posts, replyDraft, errorMsg) }
    },
    onDeletePost = { pendingDelete.value = post })
  }
}
