package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

// The Cc/Bcc button, shown only while the Cc field is hidden.
internal class CcButton(private val showCc: MutableState<Boolean>) {
  @Composable
  operator fun invoke() {
    // Once Cc is shown the button leaves the composition, and nothing here sets showCc back to
    // false.
    if (showCc.value) return
    TextButton({ showCc.value = true }) {
      Text("Cc/Bcc", fontSize = 13.sp)
    }
  }
}
