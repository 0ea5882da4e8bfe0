/*
 * Runs a chat with the "bot.digibot" account. It loads stored history, merges live messages and
 * error events from Realtime, sends the user's input, and lets the user undo workspace actions
 * that a bot reply applied. The turns state list is written by the history load, the realtime
 * callbacks, the send lambda, its timeout coroutine and undo, and each writer checks ids so a
 * message is not shown twice. The busy flag allows one outstanding message at a time. It is
 * cleared by a bot reply, a bot error event or a 20-second timeout. Parsed bot actions are applied
 * to the WsCtx that this screen provides through LocalWs.
 */
package com.telriRen.gov.np.workspace

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.BarButton
import com.telriRen.gov.np.ui.theme.paper
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun DigiBotChatScreen(router: Router) {
    val p = paper()
    val me = router.userId
    val scope = rememberCoroutineScope()
    // The store is remembered once, so a rebuilt ws still shares it.
    val store = remember { WsStore(scope) }
    val nepaliDigits = WsPrefs.nepaliDigits
    // Rebuilt whenever nepaliDigits changes.
    val ws = remember(nepaliDigits) { WsCtx(me, "", nepaliDigits, true, store) }
    val turns = remember { mutableStateListOf<Turn>() }
    var busy by remember { mutableStateOf(false) }
    // Counts sends so a pending timeout can tell whether a newer send has started since it was
    // launched.
    var sendSeq by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var text by remember { mutableStateOf("") }
    val list = rememberLazyListState()
    val ctx = LocalContext.current

    LaunchedEffect(Unit) { WsPrefs.load(ctx) }
    BackHandler { router.go(router.digiBotReturn) }

    LaunchedEffect(me) {
        try {
            // History is inserted at index 0, so live turns that arrived during the request stay
            // after it. The filter drops any history entry whose id a callback already added.
            val h = Api.history(me, "bot.digibot")
            turns.addAll(0, h.messages.sortedBy { it.ts }.map {
                Turn(it.id, if (it.from_id == me) "me" else "bot", it.body)
            }.filter { t -> turns.none { it.id == t.id } })
        } catch (_: Exception) { }
        // Runs on success and failure alike. A failed load is ignored and leaves only live turns.
        loading = false
    }

    DisposableEffect(me) {
        val offMsg = Realtime.onMessage { m ->
            val mine = m.from == me && m.to == "bot.digibot"
            val bot = m.from == "bot.digibot" && m.to == me
            if (!mine && !bot) return@onMessage
            if (turns.any { it.id == m.id }) return@onMessage
            if (mine) {
                // The server echo of the user's own message is matched to the first pending turn
                // with the same text. That turn then takes the server id in place of the client
                // id, and if no pending turn matches, the echo is appended as a new turn.
                val i = turns.indexOfFirst { it.pending && it.who == "me" && it.text == m.body }
                if (i >= 0) turns[i] = turns[i].copy(id = m.id, pending = false)
                else turns += Turn(m.id, "me", m.body)
            } else {
                // The bot JSON is given the message body as reply_text before parsing. A malformed
                // payload yields null, and the turn shows as plain text with no actions or
                // suggestions.
                val parsed = m.bot?.let { j ->
                    runCatching { BotReply.from(JSONObject(j).put("reply_text", m.body)) }.getOrNull()
                }
                // Actions are applied to the workspace before the turn that offers to undo them is
                // added.
                if (parsed != null) applyBotActions(ws, parsed.actions)
                turns += Turn(m.id, "bot", m.body, parsed?.lang, parsed?.actions ?: emptyList(),
                    parsed?.suggestions ?: emptyList())
                busy = false
            }
        }
        // Only errors addressed to the bot are handled. The client_id in the event identifies
        // which outgoing turn failed.
        val offErr = Realtime.onError { code, raw ->
            if (raw.optString("to") != "bot.digibot") return@onError
            val i = turns.indexOfFirst { it.id == raw.optString("client_id") }
            if (i >= 0) turns[i] = turns[i].copy(error = true, pending = false)
            turns += Turn(turnId(), "bot", when (code) {
                "rate_limited" -> nl(
                    "You're sending messages too fast. Wait a moment and try again.",
                    "धेरै छिटो सन्देश पठाइयो। केही बेर पर्खेर फेरि प्रयास गर्नुहोस्।"
                )
                else -> raw.optString("message").ifBlank {
                    nl(
                        "DigiBot could not answer just now. Try again.",
                        "DigiBot ले अहिले जवाफ दिन सकेन। फेरि प्रयास गर्नुहोस्।"
                    )
                }
            }, error = true)
            busy = false
        }
        // Both listeners are removed when the screen leaves composition or me changes.
        onDispose { offMsg(); offErr() }
    }

    LaunchedEffect(turns.size, busy) {
        // Counts the typing row while busy. For example, 3 turns with busy set asks to scroll to
        // index 4.
        val total = turns.size + if (busy) 1 else 0
        if (total > 0) list.animateScrollToItem(total)
    }

    // Before any turn exists, the fixed examples are shown. After that, chips are up to 4
    // suggestions from the latest bot turn that has any, or none.
    val chips = if (turns.isEmpty()) BOT_EXAMPLES else
        turns.lastOrNull { it.who == "bot" && it.suggestions.isNotEmpty() }?.suggestions?.take(4) ?: emptyList()

    val send: (String) -> Unit = { raw ->
        val content = raw.trim().take(500)
        if (content.isNotEmpty() && !busy) {
            text = ""
            val clientId = UUID.randomUUID().toString()
            val seq = ++sendSeq
            turns += Turn(clientId, "me", content, pending = true)
            busy = true
            // Connects before sending so the message has a channel to go out on.
            Realtime.connect(me, ctx)
            Realtime.send("bot.digibot", content, clientId = clientId)
            scope.launch {
                delay(20_000)
                // The timeout acts only if nothing has answered yet: still busy, no newer send,
                // and the last turn is still the user's. A reply or error appended in the meantime
                // makes this a no-op.
                if (busy && sendSeq == seq && turns.lastOrNull()?.who == "me") {
                    busy = false
                    val i = turns.indexOfFirst { it.id == clientId }
                    if (i >= 0) turns[i] = turns[i].copy(pending = false)
                    turns += Turn(
                        turnId(), "bot", nl(
                            "No reply yet. Check your connection and try again.",
                            "अझै जवाफ आएन। जडान जाँचेर फेरि प्रयास गर्नुहोस्।"
                        ), error = true
                    )
                }
            }
        }
    }

    // Marks the turn undone right away and restores it if the workspace changes could not be reverted.
    fun undo(t: Turn) {
        val i = turns.indexOfFirst { it.id == t.id }
        if (i >= 0) turns[i] = turns[i].copy(undone = true)
        scope.launch {
            // Returns an error message, or null when every change was reverted.
            val error = undoBotActions(ws, t.actions)
            if (error != null) {
                val j = turns.indexOfFirst { it.id == t.id }
                if (j >= 0) turns[j] = turns[j].copy(undone = false)
                turns += Turn(turnId(), "bot", error, error = true)
            } else {
                turns += Turn(turnId(), "bot", if (t.lang == "ne") "पूर्ववत गरियो।" else "Undone.")
            }
        }
    }

    // Descendants such as the action card read the workspace context from LocalWs.
    CompositionLocalProvider(LocalWs provides ws) {
        Column(
            Modifier.fillMaxSize().background(p.bg).statusBarsPadding()
                .navigationBarsPadding().imePadding()
        ) {
            GlobalTopBar(
                title = "DigiBot", subtitle = "@digibot",
                onBack = { router.go(router.digiBotReturn) },
                actions = { tint ->
                    BarButton(Icons.Outlined.Description,
                        nl("Workspace", "कार्यक्षेत्र", "वर्कस्पेस"), tint) { router.openWorkspace() }
                }
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(10.dp)).background(p.warningTint)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Outlined.LockOpen, null,
                    Modifier.size(15.dp), tint = p.warning
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    nl(
                        "DigiBot chats aren't end-to-end encrypted.",
                        "DigiBot च्याटहरू end-to-end encrypted हुँदैनन्।"
                    ),
                    color = p.warning, fontSize = 12.sp
                )
            }

            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(), state = list,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The intro fills the empty list and uses loading to reflect whether history is
                // still being fetched.
                if (turns.isEmpty()) item("intro") { digiBotIntro(loading, p) }

                // Turns are keyed by id. When an echo swaps a client id for the server id, that
                // turn's key changes too.
                items(turns, key = { it.id }) { turn ->
                    Column(
                        Modifier.fillMaxWidth().animateItem(),
                        horizontalAlignment = if (turn.who == "me") Alignment.End else Alignment.Start
                    ) {
                        // An error state wins over pending. A turn that failed after being sent
                        // shows as failed.
                        MessageBubble(turn.text, when {
                            turn.error -> "failed"; turn.pending -> "pending"; else -> "sent"
                        })
                        // The card is hidden as soon as undo starts, and it returns only if
                        // reverting fails.
                        if (turn.who == "bot" && !turn.undone && turn.actions.isNotEmpty())
                            digiBotActionCard(turn) { undo(turn) }
                    }
                }
                if (busy) item("typing") { TypingIndicator() }
            }

            // Chips and input are disabled while a reply is awaited, matching the busy check in
            // send.
            SuggestionChips(chips, !busy, send)
            // The field keeps at most 500 characters, the same cap send applies.
            BotInput(text, { text = it.take(500) }, !busy) { send(text) }
        }
    }
}
