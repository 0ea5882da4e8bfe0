package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Hoisted report/block state for the chat screens. */
class ModerationController {
   /**
    * Null means nothing is open. Writes recompose readers because the fields are Compose state.
    */
   var reporting: ReportTarget?        by mutableStateOf(null)
   var blocking:  ReportTarget?        by mutableStateOf(null)
   /**
    * Reporting has no canBlock check.
    */
   fun report(t: ReportTarget) { reporting = t }
   // Only targets that allow blocking can be blocked.
   fun block(t: ReportTarget)  { if (t.canBlock) blocking = t }
}
