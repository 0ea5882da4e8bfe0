/*
 * Saves a participant's nickname via ChatSafety and shows the outcome in Compose state.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.ChatSafety

internal suspend fun saveNickname(
    thread: String,
    p: ChatParticipant,
    newName: String,
    editingParticipant: MutableState<ChatParticipant?>,
    nicknameError: MutableState<String?>
) {
    val err = ChatSafety.setNickname(thread, p.userId, newName)
    // Null closes the editor; any other value keeps the editor open and shows the error.
    if (err == null) editingParticipant.value = null else nicknameError.value = err
}
