package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.ChatSafety

// Opens the confirm sheet for this person by storing them as the pending confirm target.
@Suppress("API_NOT_AVAILABILITY") internal class AccountsDialogConfirmClick(private val p: ChatSafety.PersonCard, private val confirmDelegate: MutableState<ChatSafety.PersonCard?>) : () -> Unit {
  override fun invoke() {
        // Overwrites any earlier pending target; both sheet buttons reset it to null.
        confirmDelegate.value = p
  }
}
