package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.delay
import java.util.UUID

/** DigiBot chat pieces shared by the chat screen and the in-doc panel: bubbles, chips, input, action cards, apply/undo. */

/** Example prompts shown while the conversation is empty. */
val BOT_EXAMPLES: List<String>
    get() = listOf(
        nl("Spent Rs 450 on lunch", "खाजामा ४५० खर्च"),
        nl("Got salary 40000", "तलब ४०००० आयो"),
        nl("How much did I spend this month?", "यो महिना कति खर्च भयो?"),
        nl("Remind me to pay rent tomorrow", "भोलि भाडा तिर्न सम्झाउनु"),
    )

/** A local id for turns that never went over the socket (errors, notices). */
fun turnId(): String = "local-" + UUID.randomUUID().toString()

/** Intro shown above an empty chat: what DigiBot does, or a spinner while history loads. */
@Composable
fun digiBotIntro(loading: Boolean, p: PaperColors) {
    if (loading) {
        CircularProgressIndicator(Modifier.padding(16.dp).size(22.dp), color = p.green, strokeWidth = 2.dp)
        return
    }
    BotIntro()
}

/** DigiBot's greeting: what it can record and answer. */
@Composable
fun BotIntro() {
    val p = paper()
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ToneIcon(WsIcons.bot, "income", 40.dp, 22.dp)
        Text(nl("Hi, I'm DigiBot", "नमस्ते, म DigiBot हुँ"), color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(
            nl("Tell me what you spent or earned, who you lent money to, or what to remind you of. Ask about your month any time.",
                "के खर्च वा आम्दानी भयो, कसलाई सापटी दिनुभयो, वा के सम्झाउनु पर्छ भन्नुहोस्। महिनाको हिसाब जुनसुकै बेला सोध्नुहोस्।"),
            color = p.ink2, fontSize = 13.sp,
        )
    }
}

/** One chat bubble; [status] is "sent", "pending" or "failed". Alignment comes from the caller's column. */
@Composable
fun MessageBubble(text: String, status: String) {
    val p = paper()
    val failed = status == "failed"
    Column(
        Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp))
            .background(if (failed) p.dangerTint else p.surface)
            .border(0.5.dp, if (failed) p.danger else p.border, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(text, color = if (failed) p.danger else p.ink, fontSize = 14.sp)
        if (status == "pending") Text(nl("Sending…", "पठाउँदै…"), color = p.ink3, fontSize = 11.sp)
    }
}

/** Three dots while DigiBot is answering. */
@Composable
fun TypingIndicator() {
    val p = paper()
    var step by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(350); step = (step + 1) % 3 } }
    Row(
        Modifier.clip(RoundedCornerShape(14.dp)).background(p.surface).padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        repeat(3) { i -> Spacer(Modifier.size(7.dp).clip(CircleShape).background(if (i == step) p.ink2 else p.ink4)) }
    }
}

/** The typing row of the in-doc panel; the same dots as the chat. */
@Composable
fun Typing() = TypingIndicator()

/** Tappable prompts above the input; hidden when there are none. */
@Composable
fun SuggestionChips(chips: List<String>, enabled: Boolean, onPick: (String) -> Unit) {
    if (chips.isEmpty()) return
    val p = paper()
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        chips.forEach { c ->
            WsChip(selected = false, onClick = { if (enabled) onPick(c) }) {
                Text(c, color = if (enabled) p.ink else p.ink3, fontSize = 13.sp)
            }
        }
    }
}

/** Text field with a send button. */
@Composable
fun BotInput(text: String, onChange: (String) -> Unit, enabled: Boolean, onSend: () -> Unit) {
    val p = paper()
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text, onValueChange = onChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text(nl("Ask DigiBot…", "DigiBot लाई सोध्नुहोस्…")) },
            maxLines = 4, shape = RoundedCornerShape(14.dp), colors = wsFieldColors(),
        )
        IconButton(onClick = onSend, enabled = enabled && text.isNotBlank()) {
            Icon(Icons.AutoMirrored.Outlined.Send, nl("Send", "पठाउनुहोस्"),
                tint = if (enabled && text.isNotBlank()) p.green else p.ink4)
        }
    }
}

/** One line describing what an action did. */
private fun botActionText(ws: WsCtx, a: BotAction): String = when (a) {
    is BotAction.EntryCreated -> (if (a.entry.kind == "income") nl("Income", "आम्दानी") else nl("Expense", "खर्च")) +
        " · " + ws.money(a.entry.amountPaisa) + " · " + ws.catLabel(a.entry.category)
    is BotAction.EntryDeleted -> nl("Removed", "हटाइयो") + " · " + ws.money(a.entry.amountPaisa) + " · " + ws.catLabel(a.entry.category)
    is BotAction.Summary -> ws.money(a.totalPaisa) + " · " + ws.num(a.count) + " " + nl("entries", "प्रविष्टि")
    is BotAction.LoanSummary -> nl("Lending totals", "सापटीको जम्मा")
    is BotAction.LoanChanged -> nl("Loan", "सापटी") + " · " + a.loan.party.title + " · " + ws.money(a.loan.amountPaisa)
    is BotAction.ReminderCreated -> nl("Reminder", "सम्झना") + (a.text?.let { " · $it" } ?: "") +
        (a.dueMs?.let { " · " + dueLabel(it, withTime = true) } ?: "")
    is BotAction.TaskCreated -> nl("Task", "काम") + " · " + a.task.title
    is BotAction.LoanUndone -> nl("Last loan change undone", "सापटीको पछिल्लो परिवर्तन फिर्ता")
}

/** Whether [undoBotActions] can reverse something in [actions]. */
internal fun canUndo(actions: List<BotAction>): Boolean =
    actions.any { it is BotAction.EntryCreated || (it is BotAction.LoanChanged && it.eventId != null) }

/** Card under a bot turn listing what it changed, with Undo when something can be reversed. */
@Composable
fun digiBotActionCard(turn: Turn, onUndo: () -> Unit) {
    val p = paper()
    val ws = LocalWs.current
    Column(
        Modifier.padding(top = 6.dp).widthIn(max = 300.dp).clip(RoundedCornerShape(12.dp))
            .background(p.greenTint).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        turn.actions.forEach { Text(botActionText(ws, it), color = p.ink, fontSize = 13.sp) }
        if (canUndo(turn.actions)) TextButton(onClick = onUndo) {
            Text(nl("Undo", "पूर्ववत"), color = p.green, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Applies the bot's actions to the workspace caches, so open blocks show them at once. */
fun applyBotActions(ws: WsCtx, actions: List<BotAction>) {
    actions.forEach { a ->
        when (a) {
            is BotAction.EntryCreated -> ws.entryAdded(a.entry)
            is BotAction.EntryDeleted -> ws.entryRemoved(a.entry)
            is BotAction.TaskCreated -> ws.taskAdded(a.task)
            is BotAction.LoanChanged, is BotAction.LoanUndone ->
                ws.store.invalidate { it.startsWith("loans|") || it.startsWith("summary|") }
            else -> {}
        }
    }
}

/** Reverses what the bot recorded (entries are deleted, loan events undone); returns an error text, or null when all went through. */
suspend fun undoBotActions(ws: WsCtx, actions: List<BotAction>): String? {
    try {
        actions.forEach { a ->
            when (a) {
                is BotAction.EntryCreated -> { WorkspaceApi.deleteEntry(a.entry.id); ws.entryRemoved(a.entry) }
                is BotAction.LoanChanged -> if (a.eventId != null) {
                    LoansApi.undo(a.eventId)
                    ws.store.invalidate { it.startsWith("loans|") || it.startsWith("summary|") }
                }
                else -> {}
            }
        }
        return null
    } catch (e: Exception) {
        return wsErrorText(e, nl("Could not undo.", "पूर्ववत गर्न सकिएन।"))
    }
}
