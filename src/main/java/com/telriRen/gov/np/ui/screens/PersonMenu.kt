/*
 * Draws an overflow icon that opens a dropdown of moderation actions for the person whose id is
 * given. Every item closes the menu first and then launches its moderation call on the passed
 * scope, so the click returns without waiting for the call.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.ui.chat.ModerationController
import com.telriRen.gov.np.ui.chat.ReportTarget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The overflow menu on a person's screen, shown only when [ChatSafety.canModerate] allows it. */
@Composable
internal fun PersonMenu(
    id: String,
    isSelf: Boolean,
    profile: Api.PublicProfile?,
    isBlocked: Boolean,
    mod: ModerationController,
    target: ReportTarget,
    scope: CoroutineScope,
) {
    // The check gets the id, the self flag and the profile's handle, which is null while profile
    // is null.
    if (!ChatSafety.canModerate(id, isSelf, profile?.handle)) return
    // Remembered so the menu's open state survives recomposition; it starts closed.
    var menu by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, null) }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Exactly one of Unblock or Block appears; for example, isBlocked true gives the items
            // Unblock and Report.
            if (isBlocked) {
                DropdownMenuItem({ Text("Unblock") }, { menu = false
                    scope.launch { mod.unblock(id) }
                })
            } else {
                DropdownMenuItem({ Text("Block") }, { menu = false
                    scope.launch { mod.block(id) }
                })
            }
            // Report is always offered and passes both the report target and the person id.
            DropdownMenuItem({ Text("Report") }, { menu = false
                scope.launch { mod.report(target, id) }
            })
        }
    }
}
