/*
 * Setting unsendFor to null is the cancel action here; the confirm button resets the same state
 * before it starts the unsend.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.chat.ChatMsg

/** The unsend dialog's cancel button. */
@Composable
internal fun UnsendCancelButton(
    unsendFor: MutableState<ChatMsg?>,
    colors: ChatColors
) {
    TextButton(onClick = { unsendFor.value = null }) { UnsendCancelLabel(colors) }
}
