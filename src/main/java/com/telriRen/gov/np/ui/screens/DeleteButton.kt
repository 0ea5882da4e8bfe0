/*
 * Shows a localized Delete text button that clears the pending-delete post and then starts the
 * delete on the supplied coroutine scope. The click handler returns at once, and the deletion
 * finishes later.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.l10n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteButton(
    private val target: Api.StatusPost,
    private val scope: CoroutineScope,
    private val pendingDelete: androidx.compose.runtime.MutableState<Api.StatusPost?>,
    private val posts: androidx.compose.runtime.MutableState<List<Api.StatusPost>?>,
    private val errorMsg: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Clearing pendingDelete first hides whatever depends on it before the network call runs.
        // The launched job belongs to the given scope, so cancelling that scope cancels the
        // delete.
        TextButton(onClick = {
            pendingDelete.value = null
            scope.launch { DeletePostAction(target, posts, errorMsg).invoke() }
        }) { Text(l10n("Delete")) }
    }
}
