/*
 * Draws the compose card for a new status post and sends the trimmed draft through Api.statusPost
 * on the caller's scope. Draft, posting flag and error message are caller-owned state, so the card
 * reflects their changes when it recomposes. A successful post is added to the front of the shared
 * post list.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.l10n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.StatusPostComposer(
    draft: MutableState<String>,
    posting: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    scope: CoroutineScope,
    posts: MutableState<List<Api.StatusPost>?>,
) {
    ComposeCard(
        text = draft.value,
        onTextChange = remember { { it: String -> draft.value = it } },
        posting = posting.value,
        errorMsg = errorMsg.value,
        onPost = {
            val body = draft.value.trim()
            if (body.isNotEmpty() && !posting.value) {
                // This is set before the launch, so a second tap during the request fails the
                // posting check. Drafts that are empty after trimming never reach this point.
                posting.value = true
                errorMsg.value = null
                scope.launch {
                    try {
                        val created = Api.statusPost(body)
                        // The new post goes first, and a list that is still null becomes a
                        // one-item list.
                        posts.value = listOf(created) + (posts.value ?: emptyList())
                        // The draft is cleared only on success, so a failed post keeps the text
                        // for another try.
                        draft.value = ""
                    } catch (t: Api.HttpError) {
                        errorMsg.value = when (t.code) {
                            413 -> l10n("That post is too long. Trim it down.")
                            429 -> l10n("Daily post limit reached (30/day).")
                            else -> l10n("Could not post — try again.")
                        }
                    } catch (_: Throwable) {
                        errorMsg.value = l10n("Could not post — try again.")
                    } finally {
                        // This runs after success and after every failure, letting the user post
                        // again.
                        posting.value = false
                    }
                }
            }
        },
    )
}
