/*
 * Builds the items of a clip's dropdown menu from the viewer's role. Owners get edit, comment
 * toggle and delete, and nothing else. Other viewers get "Not interested", plus an explanation
 * item when signed in with recommendations on, and report and block when allowed. Each item first
 * closes the menu by clearing showMenu. It then either raises a MutableState flag for a dialog
 * held by the caller or launches work in scope.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.NotInterested
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ClipPageMenuContent(
    signedIn: Boolean,
    recsOn: Boolean,
    vState: MutableState<JhalakApi.Video>,
    showMenu: MutableState<Boolean>,
    showEdit: MutableState<Boolean>,
    scope: CoroutineScope,
    onUpdate: (JhalakApi.Video) -> Unit,
    onSnack: (String) -> Unit,
    confirmDelete: MutableState<Boolean>,
    showWhy: MutableState<Boolean>,
    ctx: Context,
    onRemove: (String) -> Unit,
    showReport: MutableState<Boolean>,
    showBlock: MutableState<Boolean>
) {
        // This branch ends with return, so owners never see the viewer items below.
        if (vState.value.viewer.is_owner) {
            DropdownMenuItem(
                text = { Text("Edit") },
                onClick = { showMenu.value = false; showEdit.value = true },
                leadingIcon = { Icon(Icons.Outlined.Edit, null) }
            )
            DropdownMenuItem(
                text = { Text(if (vState.value.comments_enabled) "Turn off comments" else "Turn on comments") },
                onClick = {
                    showMenu.value = false
                    val newVal = !vState.value.comments_enabled
                    scope.launch { ClipPageToggleComments(newVal, vState, onUpdate, onSnack).toggle() }
                },
                leadingIcon = { Icon(Icons.Outlined.Forum, null) }
            )
            // This only opens the confirmation; the delete itself is started from the confirm
            // button.
            DropdownMenuItem(
                text = { Text("Delete") },
                onClick = { showMenu.value = false; confirmDelete.value = true },
                leadingIcon = { Icon(Icons.Outlined.Delete, null) }
            )
            // Owner-only menu done.
            return
        }
        if (signedIn && recsOn) {
            DropdownMenuItem(
                text = { Text("Why am I seeing this?") },
                onClick = { showMenu.value = false; showWhy.value = true },
                leadingIcon = { Icon(Icons.Outlined.HelpOutline, null) }
            )
        }
        DropdownMenuItem(
            text = { Text("Not interested") },
            onClick = {
                showMenu.value = false
                JhalakHidden.add(ctx.applicationContext, vState.value.id)
                if (signedIn && recsOn) {
                    scope.launch {
                        ClipPageHideClip(vState).hide()
                    }
                }
                onSnack("Got it. You'll see fewer clips like this.")
                onRemove(vState.value.id)
            },
            leadingIcon = { Icon(Icons.Outlined.NotInterested, null) }
        )
        // Report and block are offered only when canModerateOwner() allows it.
        if (canModerateOwner(signedIn, vState.value.viewer.is_owner, vState.value.owner)) {
            DropdownMenuItem(
                text = { Text("Report this clip") },
                onClick = { showMenu.value = false; showReport.value = true },
                leadingIcon = { Icon(Icons.Outlined.Flag, null) }
            )
            DropdownMenuItem(
                text = { Text(if (vState.value.owner?.relationship_to_subject?.i_blocked == true) "Unblock creator" else "Block this creator") },
                onClick = { showMenu.value = false; showBlock.value = true },
                leadingIcon = { Icon(Icons.Outlined.Block, null) }
            )
        }
    }
