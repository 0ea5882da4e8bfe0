/*
 * Renders a red Delete text button. A click clears confirmDelete, then launches
 * ClipPageDeleteAction in the given scope, so the delete runs asynchronously.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClipPageDeleteButton(
    private val scope: CoroutineScope,
    private val confirmDelete: MutableState<Boolean>,
    private val vState: MutableState<JhalakApi.Video>,
    private val onSnack: (String) -> Unit,
    private val onRemove: (String) -> Unit
) {
    @Composable
    fun Content() {
        // The flag is cleared before launching, so the prompt closes at once instead of waiting on
        // the network call.
        TextButton(onClick = {
            confirmDelete.value = false
            scope.launch { ClipPageDeleteAction(vState, onSnack, onRemove).delete() }
        }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
    }
}
