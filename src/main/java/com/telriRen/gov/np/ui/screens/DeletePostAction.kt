/*
 * Sends a delete request for one post and removes it from the shared post list, or sets a
 * localized error message on failure.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.l10n
import kotlin.coroutines.cancellation.CancellationException

// Deletes a post; a 404 is treated as already deleted.
internal class DeletePostAction(
    private val post: Api.StatusPost,
    private val posts: androidx.compose.runtime.MutableState<List<Api.StatusPost>?>,
    private val errorMsg: androidx.compose.runtime.MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            Api.statusDelete(post.id)
            // Keeps every post whose id differs from the deleted one. A null list stays null, and
            // an id missing from the list leaves it unchanged.
            posts.value = posts.value?.filter { it.id != post.id }
        } catch (e: Api.HttpError) {
            if (e.code == 404) {
                posts.value = posts.value?.filter { it.id != post.id }
            } else {
                errorMsg.value = l10n("Could not delete post.")
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates; the Throwable catch below would
            // otherwise report it as a failed delete.
            throw e
        } catch (e: Throwable) {
            errorMsg.value = l10n("Could not delete post.")
        }
    }
}
