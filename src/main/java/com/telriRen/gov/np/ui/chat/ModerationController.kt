package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telriRen.gov.np.core.ChatSafety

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
   /** Reporting a person: [t] about [userId] (who stays the author when [t] names none). */
   fun report(t: ReportTarget, userId: String) = report(t.copy(authorId = t.authorId ?: userId))
   /** Blocks or unblocks [userId] on the server at once (a person's menu); null, or the error text. */
   suspend fun block(userId: String): String? = ChatSafety.block(userId, emptyArray())
   suspend fun unblock(userId: String): String? = ChatSafety.unblock(userId, emptyArray())
}
