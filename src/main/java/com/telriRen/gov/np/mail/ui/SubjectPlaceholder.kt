package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

// The "Subject" placeholder cell, drawn behind the field while it is empty.
internal class SubjectPlaceholder(private val p: PaperColors, private val subject: MutableState<String>) {
  @Composable
  operator fun invoke(inner: @Composable () -> Unit) {
    // The placeholder is emitted before inner, so the field draws over it. It disappears as soon
    // as subject is non-empty.
    if (subject.value.isEmpty()) Text("Subject", color = p.ink3, fontSize = 16.sp)
    inner()
  }
}
