/*
 * Runs a chat screen where the user asks a backend assistant questions, either as free chat or,
 * with a "/search " prefix, as a knowledge-base search. AiScreen holds the message list, the input
 * text and a thinking flag in Compose state and hands all of them to send. send appends the user's
 * bubble, clears the input, sets thinking and launches a coroutine that calls Api and appends a
 * reply or error bubble. Incoming bubbles render as bullet lists or markdown, outgoing ones with a
 * delivery time, and the thinking flag locks input until the coroutine's finally clears it.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.ui.components.AppHeader
import com.telriRen.gov.np.ui.components.Bubble
import com.telriRen.gov.np.ui.components.DeliveryLine
import com.telriRen.gov.np.ui.components.IconBtn
import com.telriRen.gov.np.ui.components.MarkdownText
import com.telriRen.gov.np.ui.components.StatusBar
import com.telriRen.gov.np.ui.theme.Tokens

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * A single shared value placed first in every new bubble list; it is incoming with no bullets, so
 * it renders through the markdown path.
 */
private val GREETING = AiBubble(
    "Namaste 🙏 I am Shinga AI — sovereign, on-prem, running on NITC. Ask me anything, or type /search <term> to query the knowledge base.",
    incoming = true
)

@Composable
fun AiScreen(router: Router) {
    // The list and thinking use plain remember, so they reset to the greeting when the screen is
    // recreated, while the input text uses rememberSaveable and survives that.
    val bubbles = remember { mutableStateListOf(GREETING) }
    val input = rememberSaveable { mutableStateOf("") }
    val thinking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = androidx.compose.foundation.rememberScrollState()
    // Keyed on both the bubble count and the thinking flag, so it scrolls to the bottom when a
    // bubble is added and also when the "…" indicator appears or disappears.
    LaunchedEffect(bubbles.size, thinking.value) {
        listState.animateScrollTo(listState.maxValue)
    }
    Column(Modifier.fillMaxSize()) {
        StatusBar()
        AppHeader(
            title = "Shinga AI",
            subtitle = "🛡 Made in Nepal",
            subtitleColor = Tokens.aiText,
            leading = { IconBtn(Icons.AutoMirrored.Filled.ArrowBack, onClick = { router.go(Screen.Home) }) },
            titleIcon = { Text("✦", color = Tokens.aiText) },
            trailing = { IconBtn(Icons.Default.AutoAwesome, onClick = {}) }
        )
        // weight(1f) gives the scrolling message column whatever height is left between the header
        // and the input row.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(listState)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "Today",
                color = Tokens.text3,
                fontSize = Tokens.tMono,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            // Incoming bubbles are assistant replies and errors; the rest are the user's own
            // messages.
            bubbles.forEach { b ->
                if (b.incoming) {
                    // A null or empty bullets list both fall back to markdown, so a search with no
                    // bullets still renders as plain text.
                    if (b.bullets != null && b.bullets.isNotEmpty()) {
                        AiBulletBubble(b.body, b.bullets)
                    } else {
                        AiMarkdownBubble(b.body)
                    }
                    // Shows latency, model or partner details under a reply; a null meta, as on
                    // the greeting and error bubbles, adds nothing.
                    b.meta?.let {
                        Text(
                            text = it,
                            color = Tokens.text3,
                            fontSize = Tokens.tMono,
                            modifier = Modifier.padding(start = 12.dp)
                        )
                    }
                } else {
                    Bubble(text = b.body, mine = true)
                    // Only bubbles created with a ts get a delivery line.
                    b.ts?.let { DeliveryLine(it, Tokens.text3) }
                }
            }
            // Typing indicator shown while a request is in flight.
            if (thinking.value) {
                Text(
                    text = "…",
                    color = Tokens.text3,
                    fontSize = Tokens.tBubble,
                    modifier = Modifier.padding(horizontal = 14.dp)
                )
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The keyboard Send action calls send directly, with no blank check of its own, so
            // send re-checks the input and the thinking flag itself.
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                singleLine = false,
                enabled = !thinking.value,
                placeholder = {
                    Text(if (thinking.value) "Shinga AI is thinking…" else "Ask Shinga AI · /search <term>")
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send(bubbles, scope, input, thinking) })
            )
            // Disabled while a request runs or when the input is only whitespace; the grey
            // background mirrors the thinking state.
            IconButton(
                onClick = { send(bubbles, scope, input, thinking) },
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(if (thinking.value) Tokens.text3 else Tokens.aiText),
                enabled = !thinking.value && input.value.isNotBlank()
            ) { Icon(Icons.Default.Send, "send", tint = Color.White) }
        }
    }
}

@Composable
private fun AiMarkdownBubble(raw: String) {
    // The 280.dp cap plus the trailing weighted Spacer keep the bubble pinned to the left edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .widthIn(max = 280.dp)
                .clip(Tokens.rCard)
                .background(Tokens.aiBg)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Only an exactly empty answer is replaced; a whitespace-only answer is passed to
            // MarkdownText as is.
            MarkdownText(if (raw.isEmpty()) "(empty answer)" else raw, color = Tokens.aiText)
        }
        Spacer(Modifier.weight(0.2f))
    }
}

@Composable
private fun AiBulletBubble(intro: String, bullets: List<String>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .clip(Tokens.rCard)
                .background(Tokens.aiBg)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The intro line is plain Text, not markdown, unlike AiMarkdownBubble.
            Text(intro, color = Tokens.aiText, fontSize = Tokens.tBubble)
            bullets.forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                    Text("· ", color = Tokens.aiText)
                    Text(line, color = Tokens.aiText, fontSize = Tokens.tBubble)
                }
            }
        }
        Spacer(Modifier.weight(0.2f))
    }
}

/**
 * Shared by the send button and the keyboard action; all state changes go through the passed-in
 * Compose state so the screen recomposes.
 */
private fun send(
    bubbles: SnapshotStateList<AiBubble>,
    scope: kotlinx.coroutines.CoroutineScope,
    input: androidx.compose.runtime.MutableState<String>,
    thinking: androidx.compose.runtime.MutableState<Boolean>
) {
    val text = input.value.trim()
    // Refusing while thinking prevents a second request from being started before the first
    // finishes.
    if (text.isEmpty() || thinking.value) return
    // The user's bubble is added before the network call, so it appears even if the request later
    // fails.
    bubbles.add(AiBubble(text, incoming = false, ts = nowLabel()))
    input.value = ""
    thinking.value = true
    // The coroutine runs in the composition's scope, so it is tied to the screen's lifetime.
    scope.launch {
        try {
            // "/search <term>" queries the knowledge base; anything else goes to chat.
            if (text.startsWith("/search ", ignoreCase = true)) {
                // Dropping the seven characters of "/search" and trimming turns "/Search  tax"
                // into "tax".
                val q = text.drop("/search".length).trim()
                // Returning here adds no reply bubble, but the finally block still clears
                // thinking.
                if (q.isEmpty()) return@launch
                // Asks for at most 6 results, so a reply lists at most six bullets if the server
                // respects the limit.
                val r = Api.aiSearch(q, limit = 6)
                if (r.results.isEmpty()) {
                    bubbles.add(
                        AiBubble(
                            "No matches for \"$q\".",
                            incoming = true,
                            meta = "${r.latency_ms} ms"
                        )
                    )
                } else {
                    // For three hits on "tax" the body reads "3 matches for "tax":" and each
                    // bullet is "title — snippet".
                    val body = "${r.results.size} matches for \"$q\":"
                    val bullets = r.results.map { "${it.title} — ${it.snippet}" }
                    // Hit replies carry latency and partner in meta, while the no-match reply
                    // carries latency only.
                    bubbles.add(
                        AiBubble(
                            body,
                            incoming = true,
                            bullets = bullets,
                            meta = "${r.latency_ms} ms · ${r.partner}"
                        )
                    )
                }
            } else {
                // The chat answer goes through the markdown path, with model and latency as its
                // meta line.
                val r = Api.aiChat(text)
                bubbles.add(
                    AiBubble(
                        r.answer,
                        incoming = true,
                        meta = "${r.model} · ${r.latency_ms} ms"
                    )
                )
            }
        } catch (e: Throwable) {
            // Any failure becomes an incoming bubble; when the exception has no message, its
            // class's simple name is shown instead.
            bubbles.add(
                AiBubble(
                    "Couldn't reach Shinga AI: ${e.message ?: e.javaClass.simpleName}.",
                    incoming = true,
                    isError = true
                )
            )
        } finally {
            // Runs on every outcome, including the early return and errors, so input is always
            // unlocked afterwards.
            thinking.value = false
        }
    }
}

/**
 * Formats the current time in the device's default zone, for example "3:07 PM", with US AM/PM
 * markers.
 */
private fun nowLabel(): String =
    SimpleDateFormat("h:mm a", Locale.US).format(Date())
